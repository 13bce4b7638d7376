package com.privevel.app

import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Plays the host's part around MainActivity and reaches its views by the places showApp gives them.
 */
internal class Harness(val ctl: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    val act: MainActivity get() = ctl.get()
    /** The splash player, once the app has made one (see [playing]). */
    var player: MediaPlayer? = null
    val root get() = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout

    /** Creates the splash surface, as the window does, then runs what the player posts. */
    fun createSurface(): Harness {
        val holder = shadowOf(root.getChildAt(0) as SurfaceView).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        idle(); return this
    }

    private val col get() = root.getChildAt(0) as LinearLayout
    val topBar get() = col.getChildAt(0) as LinearLayout
    val content get() = col.getChildAt(1) as FrameLayout
    val dock get() = col.getChildAt(2) as LinearLayout
    val scrim: View get() = root.getChildAt(1)
    val drawer get() = root.getChildAt(2) as LinearLayout
    fun dockLabel(tab: Int) = (dock.getChildAt(tab) as ViewGroup).getChildAt(1) as TextView
    val btnMenu: View get() = topBar.getChildAt(0)
    val barTitle get() = (topBar.getChildAt(2) as ViewGroup).getChildAt(0) as TextView
    val barSub get() = (topBar.getChildAt(2) as ViewGroup).getChildAt(1) as TextView
    val btnReload: View get() = topBar.getChildAt(3)
    val btnOpen: View get() = topBar.getChildAt(4)
    val btnLang get() = topBar.getChildAt(5) as TextView
    val errorView: View get() = content.getChildAt(content.childCount - 3)
    val progress: View get() = content.getChildAt(content.childCount - 2)
    val fab: View get() = content.getChildAt(content.childCount - 1)
    val webs get() = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<WebView>()
    val web get() = webs.single { it.visibility == View.VISIBLE }
    val url: String? get() = shadowOf(web).lastLoadedUrl

    /** Calls the page's "Android" object as a bundled page's script does. */
    fun js(method: String, vararg args: String): Any? {
        val bridge = shadowOf(web).getJavascriptInterface("Android")
        val m = bridge.javaClass.declaredMethods.single { it.name == method }.apply { isAccessible = true }
        return m.invoke(bridge, *args).also { idle() }
    }
    fun go(key: String) = js("go", key)

    val client: WebViewClient get() = shadowOf(web).webViewClient
    val chrome: WebChromeClient get() = shadowOf(web).webChromeClient

    /** The first view under [v] that shows [text]. */
    fun find(text: String, v: View = root): View? = when {
        v is TextView && v.text == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(text, v.getChildAt(it)) }
        else -> null
    }
    /** Clicks the view showing [text], or the row that holds it. */
    fun tap(text: String) {
        var v = find(text)!!
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); idle(1000)
    }
    fun dockTap(tab: Int) { dock.getChildAt(tab).performClick(); idle() }
    fun menu() { btnMenu.performClick(); idle(1000) }

    fun startedIntent() = shadowOf(act).nextStartedActivity
    /** Runs what is posted, and what falls due within [ms], such as the drawer's animations. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    companion object {
        /** Starts the app; with no media info registered the player's setDataSource throws, which ends the splash. */
        fun launched() = Harness().createSurface()

        /** Starts the app with the splash video known to ShadowMediaPlayer, so it plays for 1.5 s. */
        fun playing(): Harness {
            val ctx = RuntimeEnvironment.getApplication()
            val uri = Uri.parse("android.resource://${ctx.packageName}/${R.raw.splash}")
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), ShadowMediaPlayer.MediaInfo(1500, 0))
            val h = Harness()
            ShadowMediaPlayer.setCreateListener { mp, _ -> h.player = mp }
            return h.createSurface()
        }

        /** A request as the WebView hands it to shouldOverrideUrlLoading and onReceivedError. */
        fun req(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    }
}
