/*
 * Exercises the "Android" bridge that bundled pages call, the enquiry form reached from the
 * bridge, the floating button and the drawer, the contact actions and the language switch. Each
 * test starts through Harness.launched, so the splash ends at once. It then checks the intent
 * started, the toast shown or a WebView's loaded URL.
 */
package com.privevel.app

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 2, 6, 7 and 8: the bundled pages, the enquiry form, the language switch and the contact keys. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * The enquiry page's form type follows the fragment, as in #student or #purohit.
     */
    private val enquiry = "file:///android_asset/enquiry.html#"

    @Test fun homePageGoesThroughTheBridge() {
        val h = Harness.launched()
        assertEquals("bn", h.js("appLang"))
        h.go("purohit")
        assertEquals("https://mandir.example/purohit-booking/", h.url)
        assertEquals("পুরোহিত বুকিং", h.barTitle.text)
    }

    @Test fun enquiryOpensFromButtonAndDrawerAndSendsToWhatsApp() {
        val h = Harness.launched()
        h.go("enq_student")
        assertEquals(enquiry + "student", h.url)
        h.dockTap(3); h.fab.performClick()
        assertEquals(enquiry + "purohit", h.url)
        h.dockTap(1); h.fab.performClick()
        assertEquals(enquiry + "student", h.url)
        // The enquiry overlay makes the menu button a back button, so the first press leaves the
        // overlay and the second opens the drawer.
        h.menu(); h.menu(); h.tap("পুরোহিত জিজ্ঞাসা")
        assertEquals(enquiry + "purohit", h.url)
        h.js("whatsapp", "Name: Ram & Sita\nPuja")
        val sent = h.startedIntent()
        assertEquals(Intent.ACTION_VIEW, sent.action)
        // The text is percent-encoded into the wa.me link: ":" becomes %3A, spaces become %20, "&"
        // becomes %26 and the newline becomes %0A.
        assertEquals("https://wa.me/910000000000?text=Name%3A%20Ram%20%26%20Sita%0APuja", sent.dataString)
    }

    @Test fun whatsappWithoutAnAppSaysSo() {
        val h = Harness.launched()
        // With activity checking on, nothing resolves the wa.me intent, so starting it fails and a
        // toast reports this.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        h.go("wa")
        assertEquals("হোয়াটসঅ্যাপ খোলা যায়নি", ShadowToast.getTextOfLatestToast())
    }

    @Test fun contactKeysOpenWhatsAppDialerAndMail() {
        val h = Harness.launched()
        h.go("wa")
        // The wa key sends a fixed greeting, encoded the same way.
        assertEquals("https://wa.me/910000000000?text=" + android.net.Uri.encode("নমস্কার, আমি নমুনা মন্দির অ্যাপ থেকে লিখছি।"),
            h.startedIntent().dataString)
        h.go("call")
        h.startedIntent().let { assertEquals(listOf(Intent.ACTION_DIAL, "tel:+910000000000"), listOf(it.action, it.dataString)) }
        h.go("mail")
        h.startedIntent().let { assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:contact@mandir.example"), listOf(it.action, it.dataString)) }
    }

    @Test fun languageSwitchIsSavedAndReachesTextsAndPages() {
        val h = Harness.launched()
        val home = h.web
        h.dockTap(1)
        val course = h.web
        assertEquals("https://course.mandir.example/login.php?lang=bn", h.url)
        h.dockTap(4)
        val panjika = h.web
        h.dockTap(3); h.fab.performClick()
        val form = h.web

        // One press switches every live WebView to English: home gets setLang by script, the
        // course login reloads with lang=en, panjika reloads its URL and the open form reloads.
        h.btnLang.performClick()
        assertEquals("en", RuntimeEnvironment.getApplication().getSharedPreferences("adi", Context.MODE_PRIVATE).getString("lang", null))
        assertEquals("Purohit enquiry", h.barTitle.text)
        assertEquals("Home", h.dockLabel(0).text)
        assertEquals("window.setLang && setLang('en')", shadowOf(home).lastEvaluatedJavascript)
        assertEquals("https://course.mandir.example/login.php?lang=en", shadowOf(course).lastLoadedUrl)
        assertEquals("https://mandir.example/bengali-panjika/", shadowOf(panjika).lastLoadedUrl)
        assertEquals(1, shadowOf(form).reloadInvocations)

        // The next start restores English; the drawer's segment switches back.
        val next = Harness.launched()
        // A fresh activity reads the saved preference, so it starts in English.
        assertEquals("Sample Mandir", next.barTitle.text)
        next.menu(); next.tap("বাংলা")
        assertEquals("নমুনা মন্দির", next.barTitle.text)
    }
}
