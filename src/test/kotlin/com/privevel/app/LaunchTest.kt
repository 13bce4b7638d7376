/*
 * Drives MainActivity's launch through Harness: a setup failure, a player error and a normal
 * completion must each end on the same home screen. assertHome is the shared check, and comparing
 * WebView identity after a late completion shows that the app is built only once.
 */
package com.privevel.app

import android.media.MediaPlayer
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Job 1: the splash plays once the surface exists, and its end, an error or a setup failure builds the app once. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Home means the home title, five dock tabs, a single WebView on the bundled home page and the
     * top bar's second child visible.
     */
    private fun assertHome(h: Harness) {
        assertEquals("নমুনা মন্দির", h.barTitle.text)
        assertEquals(5, h.dock.childCount)
        assertEquals(1, h.webs.size)
        assertEquals("file:///android_asset/home.html", h.url)
        assertEquals(View.VISIBLE, h.topBar.getChildAt(1).visibility)
    }

    @Test fun setupFailureShowsApp() = assertHome(Harness.launched())

    @Test fun playerErrorShowsAppOnce() {
        val h = Harness.playing()
        shadowOf(h.player).invokeErrorListener(1, 0)
        assertHome(h)
        val home = h.web
        // A completion arriving after the error must not rebuild anything, so the same WebView
        // stays.
        shadowOf(h.player).invokeCompletionListener()
        assertSame(home, h.web)
    }

    @Test fun splashPlaysFullScreenThenCompletionShowsApp() {
        val h = Harness.playing()
        val player = h.player
        val sv = h.root.getChildAt(0) as SurfaceView
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)

        // The video reports its size; the surface grows to cover the 320x470 screen and centres.
        val sizeListener = MediaPlayer::class.java.getDeclaredField("mOnVideoSizeChangedListener")
            .apply { isAccessible = true }.get(player) as MediaPlayer.OnVideoSizeChangedListener
        // Scaling 320x235 by 2 covers the 320x470 screen at 640x470, and the layout is expected
        // one pixel larger on each side.
        sizeListener.onVideoSizeChanged(player, 320, 235)
        val lp = sv.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(641, 471), listOf(lp.width, lp.height))

        // Two seconds passes the 1.5 s length registered in Harness.playing, so the shadow player
        // completes.
        h.idle(2000)
        assertHome(h)
    }
}
