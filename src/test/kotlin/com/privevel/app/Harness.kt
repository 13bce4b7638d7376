package com.privevel.app

import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the host's part around MainActivity and reaches its views by the places showApp gives them.
 */
internal class Harness(val ctl: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    val act: MainActivity get() = ctl.get()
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

    fun startedIntent() = shadowOf(act).nextStartedActivity
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        /** Starts the app and ends its splash through a player error (no media info registered). */
        fun launched() = Harness().createSurface()
    }
}
