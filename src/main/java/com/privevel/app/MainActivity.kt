package com.privevel.app

import android.graphics.Color

/**
 * Site root without a trailing slash; the "site" entry in PG is this same address with the slash.
 */
private const val MAIN = "https://mandir.example"
/**
 * Host of the "course" and "courses" URLs in PG; change them together.
 */
private const val COURSE_HOST = "course.mandir.example"
/**
 * Same digits as PHONE but without the leading plus, the form wa.me links expect.
 */
private const val WA_NUMBER = "910000000000"
private const val PHONE = "+910000000000"
private const val EMAIL = "contact@mandir.example"
private const val APP_VERSION = "2.0"
// Activity request code for file picking
private const val REQ_FILE = 77
// LayoutParams.MATCH_PARENT / WRAP_CONTENT
private const val MATCH = -1
private const val WRAP = -2

// Palette
private val BROWN = Color.parseColor("#26100A")
/**
 * Each parse runs once, when this file's top-level properties are first initialised. A malformed
 * hex string throws IllegalArgumentException there, not where the colour is used.
 */
private val BG = Color.parseColor("#FFF8EE")
private val CREAM = Color.parseColor("#FFF4E6")
private val GOLD = Color.parseColor("#D4A24C")
private val SAFFRON = Color.parseColor("#E8832A")
private val DEEP = Color.parseColor("#B84A12")
private val MUTED = Color.parseColor("#7A5A4A")
private val DOCK_OFF = Color.parseColor("#8D6E5C")

private val EXTERNAL_HOSTS = listOf(
    "facebook.com", "instagram.com", "youtube.com", "youtu.be",
    "pinterest.com", "wa.me", "whatsapp.com", "play.google.com",
    "twitter.com", "x.com", "t.me"
)

// ─── Page registry ─────────────────────────────────────────
private val PG = linkedMapOf(
    "course" to Pg("https://course.mandir.example/login.php", "আমার কোর্স", "My courses"),
    "astro" to Pg("https://booking.mandir.example/", "জ্যোতিষ", "Astrology"),
    "purohit" to Pg("https://mandir.example/purohit-booking/", "পুরোহিত বুকিং", "Book a purohit"),
    "panjika" to Pg("https://mandir.example/bengali-panjika/", "বাংলা পঞ্জিকা", "Bengali panjika"),
    "kundli" to Pg("https://mandir.example/kundli-astro/", "ফ্রি কুণ্ডলি", "Free kundli"),
    "audio" to Pg("https://mandir.example/bhakti-audio/", "ভক্তি অডিও", "Bhakti audio"),
    "gita" to Pg("https://mandir.example/bhagavad-gita-course/", "গীতা কোর্স", "Gita course"),
    "pcourse" to Pg("https://mandir.example/purohit-course/", "পুরোহিত কোর্স", "Purohit course"),
    "courses" to Pg("https://course.mandir.example/", "সব কোর্স", "All courses"),
    "membership" to Pg("https://mandir.example/product/quarterly-plan/", "মেম্বারশিপ", "Membership"),
    "deities" to Pg("https://mandir.example/hindu-deities/", "দেবদেবী ও আচার", "Deities and rituals"),
    "blog" to Pg("https://mandir.example/blog/", "ব্লগ", "Blog"),
    "faq" to Pg("https://mandir.example/faq/", "প্রশ্নোত্তর", "FAQ"),
    "contact" to Pg("https://mandir.example/contact/", "যোগাযোগ", "Contact"),
    "site" to Pg("https://mandir.example/", "ওয়েবসাইট", "Website"),
    "privacy" to Pg("https://mandir.example/privacy-policy/", "প্রাইভেসি পলিসি", "Privacy policy"),
    "terms" to Pg("https://mandir.example/terms-and-conditions/", "শর্তাবলী", "Terms and conditions"),
    "enq_purohit" to Pg("", "পুরোহিত জিজ্ঞাসা", "Purohit enquiry"),
    "enq_student" to Pg("", "ভর্তির জিজ্ঞাসা", "Course enquiry")
)

/**
 * Label-to-URL pairs in display order. Every host here ends with a domain listed in
 * EXTERNAL_HOSTS.
 */
private val SOCIAL = listOf(
    "Facebook" to "https://www.facebook.com/samplemandir",
    "Instagram" to "https://www.instagram.com/samplemandir/",
    "YouTube" to "https://www.youtube.com/@samplemandir",
    "Pinterest" to "https://pinterest.com/samplemandir/"
)

// ─── UI strings, Bengali and English ───────────────────────
private val STR = mapOf(
    "bn" to mapOf(
        "brand" to "নমুনা মন্দির", "tag" to "পূজা, শিক্ষা ও জ্যোতিষ",
        "n_home" to "হোম", "n_course" to "কোর্স", "n_astro" to "জ্যোতিষ",
        "n_purohit" to "পুরোহিত", "n_panjika" to "পঞ্জিকা",
        "g_learn" to "শিক্ষা", "g_serv" to "সেবা", "g_know" to "জানুন",
        "g_legal" to "নীতিমালা", "g_lang" to "ভাষা", "g_follow" to "অনুসরণ করুন",
        "fab_p" to "জিজ্ঞাসা পাঠান", "fab_c" to "ভর্তির জিজ্ঞাসা",
        "err_t" to "পেজ খুলছে না। ইন্টারনেট সংযোগ দেখে আবার চেষ্টা করুন।",
        "err_b" to "আবার চেষ্টা করুন",
        "enq_sub" to "উত্তর আসবে হোয়াটসঅ্যাপে",
        "wa_msg" to "নমস্কার, আমি নমুনা মন্দির অ্যাপ থেকে লিখছি।",
        "wa_fail" to "হোয়াটসঅ্যাপ খোলা যায়নি"
    ),
    "en" to mapOf(
        "brand" to "Sample Mandir", "tag" to "Puja, learning and astrology",
        "n_home" to "Home", "n_course" to "Course", "n_astro" to "Astro",
        "n_purohit" to "Purohit", "n_panjika" to "Panjika",
        "g_learn" to "LEARN", "g_serv" to "SERVICES", "g_know" to "EXPLORE",
        "g_legal" to "POLICIES", "g_lang" to "LANGUAGE", "g_follow" to "FOLLOW US",
        "fab_p" to "Send enquiry", "fab_c" to "Course enquiry",
        "err_t" to "The page did not load. Check your internet and try again.",
        "err_b" to "Try again",
        "enq_sub" to "Reply will come on WhatsApp",
        "wa_msg" to "Namaskar, I am writing from the Sample Mandir app.",
        "wa_fail" to "Could not open WhatsApp"
    )
)
