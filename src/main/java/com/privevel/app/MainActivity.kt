package com.privevel.app

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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

/*
 * Plays a full-screen splash video, then builds the whole interface in code: a top bar, a content
 * area that stacks WebViews, a five-tab bottom dock, a floating enquiry button and a slide-in
 * drawer. Keys from the dock, the drawer and the bundled pages' JavaScript bridge all pass through
 * navigate, which launches an outside intent, switches a tab WebView, or opens one overlay
 * WebView. curTab and overlayKey hold the navigation state, currentWeb derives the visible WebView
 * from them, and onViewChanged then syncs the bar, dock, button, error panel and progress bar.
 * showApp must run before any lateinit view is touched, so callbacks check appBuilt or
 * isInitialized first.
 */
class MainActivity : Activity() {

    /**
     * Injected into pages from the main site host. The style element's id guard makes repeat
     * injections do nothing, which matters because both progress and finish callbacks inject it.
     * The style hides the admin bar and the page's own header and footer, so only the app's bar
     * shows.
     */
    private val HIDE_JS = """
        (function(){
          if(document.getElementById('adi-app-css')) return;
          var s=document.createElement('style'); s.id='adi-app-css';
          s.textContent='#wpadminbar{display:none!important}html{margin-top:0!important}' +
            '[data-elementor-type="header"],[data-elementor-type="footer"],.elementor-location-header,.elementor-location-footer,' +
            '#site-header,#site-footer,#masthead,#colophon,header.site-header,footer.site-footer,.site-header,.site-footer,' +
            '.ehf-header,.ehf-footer,.hfe-header,.hfe-footer{display:none!important}';
          (document.head||document.documentElement).appendChild(s);
        })();""".trimIndent()

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating. At
     * density 2.75, dp(10) is 27.5 + 0.5 = 28.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    // ── state ────────────────────────────────────────────────
    private var lang = "bn"
    /**
     * Both typefaces start as system defaults and are replaced in onCreate from the asset fonts.
     * If loading throws, any font not yet assigned keeps its default.
     */
    private var fontReg: Typeface = Typeface.DEFAULT
    private var fontBold: Typeface = Typeface.DEFAULT_BOLD
    /**
     * True until showApp runs. It gates creating the splash player, re-entering immersive mode on
     * focus, and resuming playback in onResume.
     */
    private var splashActive = true
    /**
     * Set once by showApp. The completion and error listeners can both reach showApp, so this
     * keeps the UI from being built twice, and it keeps onInsets and handleBack away from unset
     * lateinit views.
     */
    private var appBuilt = false

    // ── views ────────────────────────────────────────────────
    private lateinit var root: FrameLayout
    /**
     * Held only so fillScreen can resize the surface; nulled when the splash views are removed.
     */
    private var splashSurface: SurfaceView? = null
    private var player: MediaPlayer? = null
    private lateinit var topBar: LinearLayout
    private lateinit var barLogo: ImageView
    private lateinit var barTitle: TextView
    private lateinit var barSub: TextView
    private lateinit var btnMenu: ImageView
    private lateinit var btnReload: ImageView
    private lateinit var btnOpen: ImageView
    private lateinit var btnLang: TextView
    private lateinit var content: FrameLayout
    private lateinit var dock: LinearLayout
    /**
     * Keyed by tab name in insertion order, matching the dock cells from left to right. buildDock
     * fills it, and updateDock and refreshTexts read it.
     */
    private val dockItems = LinkedHashMap<String, DockItem>()
    private lateinit var progress: ProgressBar
    private lateinit var errorView: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var errorBtn: TextView
    private lateinit var fab: LinearLayout
    private lateinit var fabLabel: TextView
    private lateinit var scrim: View
    private lateinit var drawer: LinearLayout
    /**
     * Guards openDrawer and closeDrawer so a repeated call does not restart an animation.
     */
    private var drawerOpen = false
    /**
     * Computed in buildDrawer; also sets how far off-screen the closed drawer is parked.
     */
    private var drawerWidth = 0

    /**
     * Bundled home page. It is created once in showApp and lives until onDestroy; selectTab
     * dereferences it with !!.
     */
    private var homeWeb: WebView? = null
    /**
     * Remote tab pages, created the first time a tab is chosen and then kept, so a page's history
     * and scroll survive tab switches.
     */
    private val tabWebs = HashMap<String, WebView>()
    /**
     * At most one overlay exists at a time: extraWeb holds drawer pages and enqWeb holds the
     * bundled enquiry form. closeOverlayViews destroys both before a new one is made.
     */
    private var extraWeb: WebView? = null
    private var enqWeb: WebView? = null
    private var curTab = "home"
    /**
     * Null while a tab is showing. Otherwise it holds the open overlay's page key, and keys
     * starting with enq_ mean the enquiry form. currentWeb, setBar, updateDock, updateFab and
     * handleBack all branch on it.
     */
    private var overlayKey: String? = null

    /**
     * A WebView's full-screen element (such as video) together with the callback that must be told
     * when it is dismissed.
     */
    private var customView: View? = null
    private var customCb: WebChromeClient.CustomViewCallback? = null
    /**
     * A pending file-chooser callback, which must be answered exactly once. onShowFileChooser
     * answers any older one with null, and onActivityResult answers and clears it.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null

    /**
     * insetTop and insetNav are the status-bar and navigation-bar heights in pixels, written by
     * onInsets and read by applyInsets and populateDrawer.
     */
    private var insetTop = 0
    private var insetNav = 0
    /**
     * When the keyboard is visible, imeHeight is its height, which applyInsets turns into bottom
     * padding on root.
     */
    private var imeVisible = false
    private var imeHeight = 0

    /**
     * Looks up a UI string for the current language in STR. If the language or the key is missing,
     * the key itself is returned.
     */
    private fun s(k: String): String = STR[lang]?.get(k) ?: k
    /**
     * Page title from PG: the bn field when lang is bn, otherwise en. An unknown key gives an
     * empty string.
     */
    private fun pgTitle(k: String): String { val p = PG[k] ?: return ""; return if (lang == "bn") p.bn else p.en }

    // ── lifecycle ────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the saved language, defaulting to bn; setLang writes the same preference file
        // and key.
        lang = getSharedPreferences("adi", MODE_PRIVATE).getString("lang", "bn") ?: "bn"
        // Fonts load before any view exists, because tv applies fontReg and fontBold when it
        // creates each view.
        try {
            fontReg = Typeface.createFromAsset(assets, "fonts/HindSiliguri-SemiBold.ttf")
            fontBold = Typeface.createFromAsset(assets, "fonts/HindSiliguri-Bold.ttf")
        } catch (e: Exception) { /* system fallback */ }

        // Lets remote pages keep login sessions between loads.
        CookieManager.getInstance().setAcceptCookie(true)

        // Immersive mode and the keep-screen-on flag apply only during the splash; showApp clears
        // both.
        enterImmersiveMode()
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // On API 28 and later the window may draw into the display cutout: ALWAYS on API 30+,
        // SHORT_EDGES below. This lets the splash video cover the notch area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }

        root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        setContentView(root)
        // Records every inset change and returns the insets unconsumed, so child views still
        // receive them.
        root.setOnApplyWindowInsetsListener { _, insets -> onInsets(insets); insets }

        startSplash()
    }

    // full-bleed splash video; the app UI is built when it ends or fails
    private fun startSplash() {
        // Fills root at first; fillScreen later resizes it to the video's aspect ratio.
        val sv = SurfaceView(this)
        splashSurface = sv
        root.addView(sv, FrameLayout.LayoutParams(MATCH, MATCH))
        sv.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // The surface can be created again, for example after returning to the app. This
                // check stops a second player from being made, and stops any player once the app
                // UI is up.
                if (player != null || !splashActive) return
                try {
                    val mp = MediaPlayer().also { player = it }
                    mp.setDataSource(this@MainActivity, Uri.parse("android.resource://$packageName/${R.raw.splash}"))
                    mp.setDisplay(holder)
                    // Each size report resizes the surface so the video crops rather than
                    // letterboxes.
                    mp.setOnVideoSizeChangedListener { _, w, h -> fillScreen(w, h) }
                    // prepareAsync keeps preparation off the UI thread, so playback starts only
                    // from this listener.
                    mp.setOnPreparedListener { it.start() }
                    mp.setOnCompletionListener { showApp() }
                    // Completion and any error both lead to showApp. Returning true marks the
                    // error as handled, so the player does not also fire its completion listener.
                    mp.setOnErrorListener { _, _, _ -> showApp(); true }
                    mp.prepareAsync()
                } catch (e: Exception) { showApp() }
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
    }

    /**
     * Scales like a center-crop. The larger of the two ratios makes the video cover both axes, and
     * centering splits the overflow evenly. For a 1080x2400 screen and a 1080x1920 video, scale is
     * max(1.0, 1.25) = 1.25, giving a 1351x2401 surface. The +1 covers pixels lost to truncation.
     */
    private fun fillScreen(videoW: Int, videoH: Int) {
        val sv = splashSurface ?: return
        if (videoW <= 0 || videoH <= 0) return
        val dm = resources.displayMetrics
        val scale = maxOf(dm.widthPixels.toFloat() / videoW, dm.heightPixels.toFloat() / videoH)
        val w = (videoW * scale).toInt() + 1
        val h = (videoH * scale).toInt() + 1
        sv.layoutParams = FrameLayout.LayoutParams(w, h).apply { gravity = Gravity.CENTER }
    }

    /**
     * stop can throw if the player never started, so it is guarded; release and nulling always
     * run.
     */
    private fun releasePlayer() {
        try { player?.stop() } catch (_: Exception) {}
        player?.release(); player = null
    }

    /**
     * Hides both system bars. Sticky immersive lets a swipe show them briefly without leaving the
     * mode.
     */
    private fun enterImmersiveMode() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Leaves immersive mode. The bars become visible and transparent, but content still lays out
     * behind them, which is why applyInsets pads the top bar and the dock. On API 26+ the
     * light-navigation flag gives dark icons over the white dock.
     */
    private fun applyAppSystemUi() {
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR }
        window.decorView.systemUiVisibility = flags
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }

    // ── insets / keyboard ───────────────────────────────────
    private fun onInsets(insets: WindowInsets) {
        // API 30+ reports keyboard insets directly, separate from the system bars and cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val sb = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            insetTop = sb.top
            insetNav = sb.bottom
            val ime = insets.getInsets(WindowInsets.Type.ime())
            imeHeight = ime.bottom
            imeVisible = insets.isVisible(WindowInsets.Type.ime())
        } else {
            // Older APIs report no separate keyboard inset. A bottom inset above a quarter of the
            // screen height is taken as the keyboard: on a 2400 px screen, 900 px counts (over
            // 600) but a 126 px navigation bar does not. While the keyboard is up, its height
            // replaces the navigation inset.
            insetTop = insets.systemWindowInsetTop
            val b = insets.systemWindowInsetBottom
            imeVisible = b > resources.displayMetrics.heightPixels * 0.25f
            imeHeight = if (imeVisible) b else 0
            insetNav = if (imeVisible) 0 else b
        }
        // Insets can arrive during the splash, before the views exist. They are stored and applied
        // by showApp's own applyInsets call.
        if (appBuilt) applyInsets()
    }

    /**
     * The top bar pads by the status-bar height. The dock pads by the navigation height and hides
     * while the keyboard shows. Root pads by the keyboard height, so content shrinks above the
     * keyboard instead of sitting under it. The drawer is rebuilt so its header follows insetTop.
     */
    private fun applyInsets() {
        topBar.setPadding(dp(10), insetTop + dp(8), dp(10), dp(10))
        dock.setPadding(dp(6), dp(6), dp(6), dp(6) + insetNav)
        dock.visibility = if (imeVisible) View.GONE else View.VISIBLE
        root.setPadding(0, 0, 0, if (imeVisible) imeHeight else 0)
        updateFab(); populateDrawer()
    }

    // ── UI construction ──────────────────────────────────────
    private fun showApp() {
        // Both media listeners and the setup catch can call this; only the first call builds the
        // UI.
        if (appBuilt) return
        appBuilt = true
        splashActive = false
        releasePlayer()
        // Drops the splash surface along with everything else, so root holds only the app UI built
        // below.
        root.removeAllViews(); splashSurface = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applyAppSystemUi()
        root.setBackgroundColor(BG)

        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(col, FrameLayout.LayoutParams(MATCH, MATCH))

        buildTopBar(); col.addView(topBar, LinearLayout.LayoutParams(MATCH, WRAP))
        content = FrameLayout(this)
        // Weight 1 with zero height makes content fill whatever the top bar and dock leave over.
        col.addView(content, LinearLayout.LayoutParams(MATCH, 0, 1f))
        buildDock(); col.addView(dock, LinearLayout.LayoutParams(MATCH, WRAP))

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; visibility = View.GONE
            progressTintList = ColorStateList.valueOf(SAFFRON)
            progressBackgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
        }
        buildErrorView()
        buildFab()

        // Must come after content exists, because newWeb inserts into content. It inserts at index
        // 0, so every WebView sits behind the error panel, progress bar and button added next.
        homeWeb = newWeb(true).also { it.loadUrl("file:///android_asset/home.html") }
        content.addView(errorView, FrameLayout.LayoutParams(MATCH, MATCH))
        content.addView(progress, FrameLayout.LayoutParams(MATCH, dp(3)))
        content.addView(fab, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.END).apply {
            setMargins(0, 0, dp(16), dp(16))
        })

        // Added to root after the column, so the scrim and drawer draw over the whole UI.
        buildDrawer()
        refreshTexts()
        selectTab("home")
        // Applies insets already stored during the splash, then asks for a fresh pass now that the
        // bars are visible.
        applyInsets()
        root.requestApplyInsets()
    }

    // ── helpers to build views ──────────────────────────────
    private fun iconBtn(res: Int, onClick: () -> Unit) = ImageView(this).apply {
        setImageResource(res); setColorFilter(CREAM, PorterDuff.Mode.SRC_IN)
        setPadding(dp(9), dp(9), dp(9), dp(9)); layoutParams = LinearLayout.LayoutParams(dp(42), dp(42))
        setOnClickListener { onClick() }
    }
    /**
     * Corner radius and stroke width are given in dp. A stroke is drawn only when strokeDp is
     * positive, so the default gives a plain fill.
     */
    private fun bg(color: Int, radiusDp: Int, strokeColor: Int = 0, strokeDp: Int = 0) =
        GradientDrawable().apply { setColor(color); cornerRadius = dp(radiusDp).toFloat(); if (strokeDp > 0) setStroke(dp(strokeDp), strokeColor) }
    private fun tv(text: String, sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text; textSize = sp; setTextColor(color); typeface = if (bold) fontBold else fontReg
    }

    private fun buildTopBar() {
        topBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.parseColor("#34170D"), BROWN, Color.parseColor("#3B1A0E")))
            elevation = dp(4).toFloat()
        }
        // With an overlay open this acts as back, and setBar swaps its icon to match; otherwise it
        // opens the drawer.
        btnMenu = iconBtn(R.drawable.ic_menu) { if (overlayKey != null) handleBack() else openDrawer() }
        topBar.addView(btnMenu)

        barLogo = ImageView(this).apply {
            setImageResource(R.drawable.adi_sanaskar_logo); scaleType = ImageView.ScaleType.FIT_CENTER
            background = bg(CREAM, 10); setPadding(dp(2), dp(2), dp(2), dp(2))
        }
        topBar.addView(barLogo, LinearLayout.LayoutParams(dp(36), dp(36)).apply { leftMargin = dp(4) })

        val titles = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, dp(6), 0)
        }
        barTitle = tv("", 18f, CREAM, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        barSub = tv("", 12f, GOLD, false).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        titles.addView(barTitle); titles.addView(barSub)
        topBar.addView(titles, LinearLayout.LayoutParams(0, WRAP, 1f))

        // Clearing the tag (the error flag) before reloading hides the error panel at once.
        // onReceivedError sets it again if the reload fails.
        btnReload = iconBtn(R.drawable.ic_reload) { currentWeb()?.apply { tag = false; refreshError(); reload() } }
        // Only http and https addresses are handed out, so bundled file pages are never sent to an
        // outside app.
        btnOpen = iconBtn(R.drawable.ic_full) { currentWeb()?.url?.let { if (it.startsWith("http")) openExternal(it) } }
        topBar.addView(btnReload); topBar.addView(btnOpen)

        btnLang = tv("EN", 14f, GOLD, true).apply {
            gravity = Gravity.CENTER; setPadding(dp(12), 0, dp(12), 0)
            background = bg(Color.TRANSPARENT, 17, GOLD, 1)
            setOnClickListener { setLang(if (lang == "bn") "en" else "bn") }
        }
        topBar.addView(btnLang, LinearLayout.LayoutParams(WRAP, dp(34)).apply { leftMargin = dp(2) })
    }

    private fun buildDock() {
        dock = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                val r = dp(22).toFloat()
                // cornerRadii takes x,y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top corners are rounded.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            }
            elevation = dp(10).toFloat()
        }
        // Every non-home key here needs a PG entry, because selectTab reads PG[tab]!!, and it
        // needs an n_ string for its label.
        val tabs = listOf(
            "home" to R.drawable.ic_home, "course" to R.drawable.ic_book, "astro" to R.drawable.ic_spark,
            "purohit" to R.drawable.ic_diya, "panjika" to R.drawable.ic_cal
        )
        tabs.forEach { (key, icon) ->
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(2), dp(8), dp(2), dp(6))
                setOnClickListener { navigate(key) }
            }
            val img = ImageView(this).apply { setImageResource(icon) }
            val label = tv("", 12f, DOCK_OFF, true).apply { gravity = Gravity.CENTER; maxLines = 1 }
            cell.addView(img, LinearLayout.LayoutParams(dp(24), dp(24)))
            cell.addView(label, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(2) })
            dock.addView(cell, LinearLayout.LayoutParams(0, WRAP, 1f).apply { setMargins(dp(2), 0, dp(2), 0) })
            dockItems[key] = DockItem(cell, img, label)
        }
    }

    private fun buildErrorView() {
        errorView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setBackgroundColor(BG)
            // Clickable so taps on the panel never reach the failed WebView underneath.
            setPadding(dp(32), dp(32), dp(32), dp(32)); visibility = View.GONE; isClickable = true
        }
        errorText = tv("", 16f, BROWN, false).apply { gravity = Gravity.CENTER }
        errorBtn = tv("", 16f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; setPadding(dp(24), dp(12), dp(24), dp(12))
            background = bg(DEEP, 24)
            // Same retry as the reload button: clear the flag, refresh the panel, then reload.
            setOnClickListener { currentWeb()?.apply { tag = false; refreshError(); reload() } }
        }
        errorView.addView(errorText, LinearLayout.LayoutParams(WRAP, WRAP))
        errorView.addView(errorBtn, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(18) })
    }

    private fun buildFab() {
        fab = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(10), dp(16), dp(10))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.parseColor("#F2923A"), Color.parseColor("#D8641A"))).apply { cornerRadius = dp(26).toFloat() }
            elevation = dp(8).toFloat(); visibility = View.GONE
            // Opens the student form from the course tab and the purohit form otherwise; updateFab
            // shows the button only on those two tabs.
            setOnClickListener { openEnquiry(if (curTab == "course") "student" else "purohit") }
        }
        val icon = ImageView(this).apply { setImageResource(R.drawable.ic_chat); setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN) }
        fabLabel = tv("", 15f, Color.WHITE, true)
        fab.addView(icon, LinearLayout.LayoutParams(dp(22), dp(22)))
        fab.addView(fabLabel, LinearLayout.LayoutParams(WRAP, WRAP).apply { leftMargin = dp(8) })
    }

    // ── drawer ───────────────────────────────────────────────
    private fun buildDrawer() {
        // The drawer is 84% of screen width, capped at 340dp. A 1080 px screen at density 3 gives
        // min(907, 1020) = 907 px.
        drawerWidth = kotlin.math.min((resources.displayMetrics.widthPixels * 0.84f).toInt(), dp(340))
        // Starts invisible and transparent; openDrawer fades it in, and tapping it closes the
        // drawer.
        scrim = View(this).apply { setBackgroundColor(Color.parseColor("#8C140804")); alpha = 0f; visibility = View.GONE
            setOnClickListener { closeDrawer() } }
        root.addView(scrim, FrameLayout.LayoutParams(MATCH, MATCH))

        drawer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(BG); elevation = dp(16).toFloat()
            // Parked off-screen by its width plus 24dp, so its elevation shadow is off-screen as
            // well.
            translationX = -(drawerWidth + dp(24)).toFloat(); visibility = View.INVISIBLE
        }
        root.addView(drawer, FrameLayout.LayoutParams(drawerWidth, MATCH))
        populateDrawer()
    }

    /**
     * With om true the box shows the ॐ text glyph; otherwise it shows the tinted icon when one is
     * given. Tapping routes the key through navigate.
     */
    private fun drawerRow(key: String, icon: Int?, om: Boolean): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(9), dp(8), dp(9)); setOnClickListener { navigate(key) }
        }
        val box = FrameLayout(this).apply { background = bg(Color.parseColor("#FBEBD4"), 12) }
        if (om) box.addView(tv("ॐ", 18f, DEEP, true).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(MATCH, MATCH))
        else if (icon != null) box.addView(ImageView(this).apply { setImageResource(icon); setColorFilter(DEEP, PorterDuff.Mode.SRC_IN) },
            FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
        row.addView(box, LinearLayout.LayoutParams(dp(38), dp(38)))
        row.addView(tv(pgTitle(key), 16f, BROWN, false).apply { setPadding(dp(14), 0, 0, 0) }, LinearLayout.LayoutParams(0, WRAP, 1f))
        row.addView(ImageView(this).apply { setImageResource(R.drawable.ic_chev); setColorFilter(DEEP, PorterDuff.Mode.SRC_IN); alpha = 0.5f },
            LinearLayout.LayoutParams(dp(18), dp(18)))
        return row
    }

    private fun groupLabel(text: String) = tv(text, 12f, MUTED, true).apply { setPadding(dp(8), dp(16), dp(8), dp(4)) }

    /**
     * Rebuilds every child from scratch, so language and inset changes reach the texts and the
     * header's top padding. It returns early if the drawer has not been built yet.
     */
    private fun populateDrawer() {
        if (!::drawer.isInitialized) return
        drawer.removeAllViews()
        // head
        val head = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // Top padding includes insetTop, so the header clears the status bar that the drawer
            // draws under.
            setPadding(dp(16), insetTop + dp(16), dp(10), dp(16))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(BROWN, Color.parseColor("#4A2110"), Color.parseColor("#7A3512")))
        }
        head.addView(ImageView(this).apply { setImageResource(R.drawable.adi_sanaskar_logo); scaleType = ImageView.ScaleType.FIT_CENTER
            background = bg(CREAM, 13); setPadding(dp(3), dp(3), dp(3), dp(3)) },
            LinearLayout.LayoutParams(dp(46), dp(46)))
        val names = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0) }
        names.addView(tv(s("brand"), 19f, CREAM, true)); names.addView(tv(s("tag"), 12.5f, GOLD, false))
        head.addView(names, LinearLayout.LayoutParams(0, WRAP, 1f))
        head.addView(iconBtn(R.drawable.ic_close) { closeDrawer() })
        drawer.addView(head, LinearLayout.LayoutParams(MATCH, WRAP))

        // body
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(6), dp(10), dp(24)) }

        // an item without an icon shows the Om glyph instead
        fun addGroup(g: String, items: List<Pair<String, Int?>>) {
            body.addView(groupLabel(s(g)))
            items.forEach { (key, res) -> body.addView(drawerRow(key, res, res == null)) }
        }
        // Each key must be handled by navigate: either a special case like enq_purohit or a PG
        // entry. Any other key does nothing when tapped.
        addGroup("g_learn", listOf("courses" to R.drawable.ic_book, "gita" to R.drawable.ic_book, "pcourse" to R.drawable.ic_cap, "membership" to R.drawable.ic_star))
        addGroup("g_serv", listOf("enq_purohit" to R.drawable.ic_diya, "enq_student" to R.drawable.ic_chat, "kundli" to R.drawable.ic_spark, "audio" to R.drawable.ic_head, "deities" to null))
        addGroup("g_know", listOf("blog" to R.drawable.ic_news, "faq" to R.drawable.ic_help, "contact" to R.drawable.ic_phone, "site" to R.drawable.ic_globe))
        addGroup("g_legal", listOf("privacy" to R.drawable.ic_shield, "terms" to R.drawable.ic_doc))

        // language segment
        body.addView(groupLabel(s("g_lang")))
        val seg = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; background = bg(Color.parseColor("#F6E6CE"), 14); setPadding(dp(4), dp(4), dp(4), dp(4)) }
        // The cell for the current language gets a white background and the darker text color.
        // Tapping either cell calls setLang, which ignores the language already set.
        listOf("bn" to "বাংলা", "en" to "English").forEach { (code, label) ->
            val on = lang == code
            val cell = tv(label, 15f, if (on) DEEP else MUTED, true).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(9), 0, dp(9))
                if (on) background = bg(Color.WHITE, 11)
                setOnClickListener { setLang(code) }
            }
            seg.addView(cell, LinearLayout.LayoutParams(0, WRAP, 1f))
        }
        body.addView(seg, LinearLayout.LayoutParams(MATCH, WRAP).apply { setMargins(dp(8), dp(4), dp(8), 0) })

        // follow pills
        body.addView(groupLabel(s("g_follow")))
        // Lays the social links out two per row. With an odd count, the last row holds one
        // weighted cell, which then spans the full width.
        SOCIAL.chunked(2).forEach { pair ->
            val r = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            pair.forEach { (label, url) ->
                r.addView(tv(label, 15f, DEEP, true).apply { setPadding(dp(8), dp(7), dp(8), dp(7))
                    setOnClickListener { openExternal(url) } }, LinearLayout.LayoutParams(0, WRAP, 1f))
            }
            body.addView(r, LinearLayout.LayoutParams(MATCH, WRAP))
        }

        body.addView(tv("Sitename v$APP_VERSION", 12f, MUTED, false).apply { setPadding(dp(8), dp(18), dp(8), 0) })
        // Only the body scrolls; the header stays fixed above it.
        val sv = ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(body, FrameLayout.LayoutParams(MATCH, WRAP)) }
        drawer.addView(sv, LinearLayout.LayoutParams(MATCH, 0, 1f))
    }

    /**
     * The views are made visible before the animations start, because the closed state leaves them
     * hidden.
     */
    private fun openDrawer() {
        if (drawerOpen) return
        drawerOpen = true
        scrim.visibility = View.VISIBLE; drawer.visibility = View.VISIBLE
        scrim.animate().alpha(1f).setDuration(240).start()
        drawer.animate().translationX(0f).setDuration(280).start()
    }
    /**
     * The views are hidden in end actions, so they stay visible while they fade and slide out.
     */
    private fun closeDrawer() {
        if (!drawerOpen) return
        drawerOpen = false
        scrim.animate().alpha(0f).setDuration(220).withEndAction { scrim.visibility = View.GONE }.start()
        drawer.animate().translationX(-(drawerWidth + dp(24)).toFloat()).setDuration(240).withEndAction { drawer.visibility = View.INVISIBLE }.start()
    }

    // ── WebViews ─────────────────────────────────────────────
    private fun newWeb(local: Boolean): WebView {
        val wv = WebView(this)
        wv.setBackgroundColor(if (local) BG else Color.WHITE)
        with(wv.settings) {
            @Suppress("SetJavaScriptEnabled")
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = false
            // Appends a marker to the default user agent so served pages can tell they are inside
            // the app.
            userAgentString = "$userAgentString SitenameApp/$APP_VERSION"
            if (local) { allowFileAccess = true }
            else {
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
            }
        }
        if (local) wv.addJavascriptInterface(Bridge(), "Android")
        wv.webViewClient = AppClient(local)
        wv.webChromeClient = AppChrome()
        // Downloads are never handled in place; the URL goes to an outside app.
        wv.setDownloadListener { url, _, _, _, _ -> openExternal(url) }
        wv.visibility = View.GONE
        content.addView(wv, 0, FrameLayout.LayoutParams(MATCH, MATCH))
        return wv
    }

    /**
     * Does nothing for null. The view is removed from the layout before it is destroyed.
     */
    private fun destroyWeb(wv: WebView?) { wv ?: return; content.removeView(wv); wv.stopLoading(); wv.destroy() }
    private fun allWebs(): List<WebView> = listOfNotNull(homeWeb, enqWeb, extraWeb) + tabWebs.values
    /**
     * Maps the navigation state to a WebView: the current tab when no overlay is open, enqWeb for
     * enq_ keys, extraWeb for any other key.
     */
    private fun currentWeb(): WebView? {
        val k = overlayKey
        return when {
            k == null -> if (curTab == "home") homeWeb else tabWebs[curTab]
            k.startsWith("enq_") -> enqWeb
            else -> extraWeb
        }
    }
    /**
     * Shows exactly one WebView; a null target hides them all.
     */
    private fun showWeb(target: WebView?) { allWebs().forEach { it.visibility = if (it == target) View.VISIBLE else View.GONE } }

    /**
     * Adds the current language as a query parameter only for the course host. A URL ending in
     * ?a=1 becomes ?a=1&lang=bn; other hosts pass through unchanged.
     */
    private fun withLang(url: String): String {
        val u = Uri.parse(url)
        return if (u.host == COURSE_HOST)
            u.buildUpon().appendQueryParameter("lang", lang).build().toString() else url
    }

    private inner class AppClient(val local: Boolean) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = handleUrl(view, request.url, local)
        /**
         * A new load clears the error flag, so a stale error panel does not cover the page.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { view.tag = false; refreshError() }
        override fun onPageFinished(view: WebView, url: String?) {
            if (!local) injectHide(view, url)
            // Load events from a WebView that is not visible leave the shared progress bar alone.
            if (view == currentWeb()) progress.visibility = View.GONE
            refreshError()
        }
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures set the flag, so a broken image or script does not cover a
            // page that did load.
            if (request.isForMainFrame) { view.tag = true; refreshError() }
        }
    }

    /**
     * Matches only the bare and www forms of the main site host; a URL that cannot be parsed gives
     * an empty host and nothing is injected.
     */
    private fun injectHide(v: WebView, url: String?) {
        val host = hostOf(url ?: "")
        val main = hostOf(MAIN)
        if (host == main || host == "www.$main") v.evaluateJavascript(HIDE_JS, null)
    }

    private inner class AppChrome : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // The bar shows only while the visible view is between 1 and 99. The script is
            // injected once past 40 so the header vanishes before the load ends; its id guard
            // makes repeats harmless.
            if (view == currentWeb()) { progress.progress = newProgress; progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE }
            if (newProgress > 40) injectHide(view, view.url)
        }
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // Only one full-screen element is allowed at a time. A second request is turned down
            // by reporting it hidden right away.
            if (customView != null) { callback.onCustomViewHidden(); return }
            customView = view; customCb = callback
            root.addView(view, FrameLayout.LayoutParams(MATCH, MATCH))
            enterImmersiveMode()
        }
        override fun onHideCustomView() { hideCustomView() }
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
            // Answers any earlier pending request with null before keeping the new one. If no
            // chooser can be launched, the callback is dropped and false tells the WebView the
            // request was not handled.
            fileCb?.onReceiveValue(null); fileCb = filePathCallback
            return try { startActivityForResult(params.createIntent(), REQ_FILE); true } catch (e: Exception) { fileCb = null; false }
        }
    }

    /**
     * JavaScript calls arrive off the UI thread, so go and whatsapp post their work to it. appLang
     * only reads lang.
     */
    private inner class Bridge {
        @JavascriptInterface fun go(key: String) { runOnUiThread { navigate(key) } }
        @JavascriptInterface fun whatsapp(message: String) { runOnUiThread { openWhatsApp(message) } }
        @JavascriptInterface fun appLang(): String = lang
    }

    // ── navigation ───────────────────────────────────────────
    private fun handleUrl(v: WebView, uri: Uri, local: Boolean): Boolean {
        val scheme = uri.scheme ?: return false
        val url = uri.toString()
        when (scheme) {
            "intent" -> {
                // Adds the browsable category and clears component and selector, so only the
                // intent's action and data choose the target. If parsing or launching fails, the
                // intent's browser_fallback_url, when present, loads in the same WebView.
                try { val i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME); i.addCategory(Intent.CATEGORY_BROWSABLE); i.component = null; i.selector = null; startActivity(i) }
                catch (e: Exception) { val fb = try { Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url") } catch (x: Exception) { null }; if (fb != null) v.loadUrl(fb) }
                return true
            }
            "blob", "data", "file", "about", "javascript" -> return false
            "http", "https" -> {
                val host = uri.host ?: ""
                val external = EXTERNAL_HOSTS.any { host == it || host.endsWith(".$it") }
                // Links followed inside bundled pages always leave the app. Remote pages keep
                // their links unless the host is listed.
                if (local || external) { openExternal(url); return true }
                return false
            }
            else -> { try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (e: Exception) {}; return true }
        }
    }

    /**
     * Closes the drawer first, then dispatches in order. A key that matches nothing, and has no PG
     * entry, does nothing.
     */
    private fun navigate(key: String) {
        closeDrawer()
        when {
            key == "wa" -> openWhatsApp(s("wa_msg"))
            key == "call" -> try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$PHONE"))) } catch (e: Exception) {}
            key == "mail" -> try { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$EMAIL"))) } catch (e: Exception) {}
            key.startsWith("url:") -> openExternal(key.substring(4))
            key == "enq_purohit" -> openEnquiry("purohit")
            key == "enq_student" -> openEnquiry("student")
            key in listOf("home", "course", "astro", "purohit", "panjika") -> selectTab(key)
            PG.containsKey(key) -> openExtra(key)
        }
    }

    private fun selectTab(tab: String) {
        // Any overlay is destroyed and cleared before the tab switch, so currentWeb resolves to
        // the tab.
        closeDrawer(); closeOverlayViews(); overlayKey = null; curTab = tab
        // The home page always exists. Other tabs are created and loaded on their first visit
        // only, which requires a PG entry for each tab key.
        val target = if (tab == "home") homeWeb!! else tabWebs.getOrPut(tab) { newWeb(false).also { it.loadUrl(withLang(PG[tab]!!.url)) } }
        showWeb(target); onViewChanged()
    }

    private fun closeOverlayViews() {
        destroyWeb(extraWeb); extraWeb = null
        destroyWeb(enqWeb); enqWeb = null
    }

    /**
     * Reopening the page already shown does nothing, which keeps its history.
     */
    private fun openExtra(key: String) {
        if (overlayKey == key && extraWeb != null) return
        closeOverlayViews(); overlayKey = key
        extraWeb = newWeb(false).also { it.loadUrl(withLang(PG[key]!!.url)) }
        showWeb(extraWeb); onViewChanged()
    }

    private fun openEnquiry(type: String) {
        closeOverlayViews(); overlayKey = "enq_$type"
        // The form type goes in the URL fragment (enquiry.html#student) for the bundled page to
        // read.
        enqWeb = newWeb(true).also { it.loadUrl("file:///android_asset/enquiry.html#$type") }
        showWeb(enqWeb); onViewChanged()
    }

    /**
     * Destroys the overlay and shows the current tab again without reloading it.
     */
    private fun closeOverlay() { closeOverlayViews(); overlayKey = null; showWeb(if (curTab == "home") homeWeb else tabWebs[curTab]); onViewChanged() }

    /**
     * Back steps run in priority order: full-screen video, the drawer, the overlay, tab history,
     * then the home tab. False only on the home tab (or before the UI exists) lets the system
     * handle back.
     */
    private fun handleBack(): Boolean {
        if (!appBuilt) return false
        if (customView != null) { hideCustomView(); return true }
        if (drawerOpen) { closeDrawer(); return true }
        if (overlayKey != null) {
            val ov = extraWeb
            // Enquiry overlays always close. Page overlays step back through their own history
            // before closing.
            if (!overlayKey!!.startsWith("enq_") && ov != null && ov.canGoBack()) ov.goBack() else closeOverlay()
            return true
        }
        if (curTab == "home") return false
        val tw = tabWebs[curTab]
        if (tw != null && tw.canGoBack()) tw.goBack() else selectTab("home")
        return true
    }
    override fun onBackPressed() { if (!handleBack()) super.onBackPressed() }

    /**
     * Removes the full-screen view, tells the page it was hidden, and returns from immersive mode
     * to the app's bar settings.
     */
    private fun hideCustomView() {
        val v = customView ?: return
        root.removeView(v); customView = null
        customCb?.onCustomViewHidden(); customCb = null
        applyAppSystemUi()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_FILE) {
            // parseResult turns the chooser result into URIs, null on cancel. The callback is
            // cleared so it is never answered twice.
            fileCb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileCb = null; return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // ── UI sync ──────────────────────────────────────────────
    private fun onViewChanged() { updateDock(); setBar(); updateFab(); refreshError(); val w = currentWeb(); progress.visibility = if (w != null && w.progress in 1..99) View.VISIBLE else View.GONE }

    /**
     * No dock item is active while an overlay is open; the active cell gets a tinted rounded
     * background.
     */
    private fun updateDock() {
        dockItems.forEach { (key, item) ->
            val active = overlayKey == null && key == curTab
            val c = if (active) DEEP else DOCK_OFF
            item.img.setColorFilter(c, PorterDuff.Mode.SRC_IN); item.label.setTextColor(c)
            item.box.background = if (active) bg(Color.parseColor("#26E8832A"), 16) else null
        }
    }

    /**
     * Hidden while an overlay is open, on tabs other than purohit and course, and while the
     * keyboard shows. The label is set even while the button is hidden, so it is correct when it
     * next appears.
     */
    private fun updateFab() {
        if (!::fab.isInitialized) return
        val show = overlayKey == null && (curTab == "purohit" || curTab == "course") && !imeVisible
        fab.visibility = if (show) View.VISIBLE else View.GONE
        fabLabel.text = s(if (curTab == "course") "fab_c" else "fab_p")
    }

    /**
     * The WebView's tag serves as its error flag. The panel shows only when the visible WebView's
     * flag is true.
     */
    private fun refreshError() { if (::errorView.isInitialized) errorView.visibility = if (currentWeb()?.tag == true) View.VISIBLE else View.GONE }

    private fun hostOf(url: String): String = try { Uri.parse(url).host ?: "" } catch (e: Exception) { "" }
    /**
     * Weekday, day, month name and year in the app language with the India country code; a
     * formatting failure gives an empty string.
     */
    private fun dateText(): String = try { SimpleDateFormat("EEEE, d MMMM yyyy", Locale(lang, "IN")).format(Date()) } catch (e: Exception) { "" }

    /**
     * Picks one of three layouts: home shows the logo and brand, enquiry forms hide reload and
     * open, and other pages show both buttons. The menu icon becomes back whenever an overlay is
     * open.
     */
    private fun setBar() {
        val k = overlayKey
        val isHome = k == null && curTab == "home"
        val isEnq = k != null && k.startsWith("enq_")
        val isPage = !(isHome || isEnq)
        val key = k ?: curTab
        btnMenu.setImageResource(if (k != null) R.drawable.ic_back else R.drawable.ic_menu)
        btnReload.visibility = if (isPage) View.VISIBLE else View.GONE
        btnOpen.visibility = if (isPage) View.VISIBLE else View.GONE
        barLogo.visibility = if (isHome) View.VISIBLE else View.GONE
        barTitle.text = if (isHome) s("brand") else pgTitle(key)
        // The subtitle is the date on home, a fixed line on forms, and otherwise the host of the
        // page's PG URL.
        barSub.text = when { isHome -> dateText(); isEnq -> s("enq_sub"); else -> hostOf(PG[key]?.url ?: "") }
        // The button always names the language it will switch to.
        btnLang.text = if (lang == "bn") "EN" else "বাংলা"
    }

    /**
     * Re-applies every native string for the current language, including the dock labels, error
     * panel, bar, button and drawer.
     */
    private fun refreshTexts() {
        dockItems.forEach { (key, item) -> item.label.text = s("n_$key") }
        errorText.text = s("err_t"); errorBtn.text = s("err_b")
        setBar(); updateFab(); populateDrawer()
    }

    /**
     * Saves the choice, refreshes native texts, then updates pages: the home page through its own
     * script function, the course tab by reloading with the new lang parameter, and an open
     * enquiry form by reloading it.
     */
    private fun setLang(l: String) {
        if (l == lang) return
        lang = l
        getSharedPreferences("adi", MODE_PRIVATE).edit().putString("lang", l).apply()
        refreshTexts()
        // Calls setLang only if the page defines it, so a page without it raises no script error.
        homeWeb?.evaluateJavascript("window.setLang && setLang('$l')", null)
        tabWebs["course"]?.loadUrl(withLang(PG["course"]!!.url))
        if (overlayKey?.startsWith("enq_") == true) enqWeb?.reload()
    }

    /**
     * A URL with no app to open it is silently ignored.
     */
    private fun openExternal(url: String) { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) {} }
    /**
     * The message is URL-encoded into the text parameter; if no app opens the link, a short toast
     * is shown.
     */
    private fun openWhatsApp(message: String) {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$WA_NUMBER?text=" + Uri.encode(message)))) }
        catch (e: Exception) { Toast.makeText(this, s("wa_fail"), Toast.LENGTH_SHORT).show() }
    }

    /**
     * Only during the splash; after it, the bars stay visible.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus && splashActive) enterImmersiveMode() }
    /**
     * Pauses splash playback and every live WebView together; onResume mirrors this, restarting
     * the player only while the splash is active.
     */
    override fun onPause() { super.onPause(); try { player?.pause() } catch (e: Exception) {}; allWebs().forEach { it.onPause() } }
    override fun onResume() { super.onResume(); try { if (splashActive) player?.start() } catch (e: Exception) {}; allWebs().forEach { it.onResume() } }
    /**
     * Releases the player, stops and destroys every WebView, and clears the references so none is
     * used after destruction.
     */
    override fun onDestroy() { releasePlayer(); allWebs().forEach { it.stopLoading(); it.destroy() }; tabWebs.clear(); homeWeb = null; enqWeb = null; extraWeb = null; super.onDestroy() }
}
