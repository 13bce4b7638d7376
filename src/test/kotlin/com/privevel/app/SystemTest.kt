/*
 * Checks how MainActivity handles window insets and the activity lifecycle. assertLayout reads the
 * results: the top bar is padded by the status bar plus 8 and the drawer head by 8 more. The dock
 * is padded by 6 plus the navigation bar. A visible keyboard hides the dock and the floating
 * button and pads the root. The lifecycle tests drive ActivityController and read the shadow
 * player's state and each WebView's pause, resume and destroy flags.
 */
package com.privevel.app

import android.graphics.Insets
import android.os.Build
import android.view.View
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

/** Jobs 14 and 16: insets and the keyboard, and the lifecycle reaching the player and every WebView. */
@RunWith(RobolectricTestRunner::class)
class SystemTest {
    private fun assertLayout(h: Harness, top: Int, dockBottom: Int, keyboard: Int) {
        assertEquals(top, h.topBar.paddingTop)
        assertEquals(top + 8, h.drawer.getChildAt(0).paddingTop)
        assertEquals(if (keyboard > 0) View.GONE else View.VISIBLE, h.dock.visibility)
        assertEquals(dockBottom, h.dock.paddingBottom)
        assertEquals(keyboard, h.root.paddingBottom)
        assertEquals(if (keyboard > 0) View.GONE else View.VISIBLE, h.fab.visibility)
    }

    @Test fun insetsPadBarsAndKeyboardHidesDockAndButton() {
        val h = Harness.launched()
        h.dockTap(3)
        fun insets(ime: Int) = WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 16))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, ime)).setVisible(WindowInsets.Type.ime(), ime > 0).build()
        h.root.dispatchApplyWindowInsets(insets(0))
        // A 24-pixel status bar gives 32 at the top, and a 16-pixel navigation bar gives 22 under
        // the dock.
        assertLayout(h, top = 24 + 8, dockBottom = 6 + 16, keyboard = 0)
        h.root.dispatchApplyWindowInsets(insets(200))
        // A 200-pixel keyboard pads the root by 200 and hides the dock and the button, and the
        // other paddings stay unchanged.
        assertLayout(h, top = 24 + 8, dockBottom = 6 + 16, keyboard = 200)
    }

    @Test fun olderApisTakeATallBottomInsetForTheKeyboard() {
        val h = Harness.launched()
        h.dockTap(1)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is static and seen by later tests, so the finally block restores it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            @Suppress("DEPRECATION")
            fun insets(bottom: Int) = WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, bottom)).build()
            val screen = h.act.resources.displayMetrics.heightPixels
            // At API 29 a single bottom inset covers both the bars and the keyboard. Up to a
            // quarter of the screen it pads the dock: on a 470-pixel screen, 117 gives 123.
            h.root.dispatchApplyWindowInsets(insets(screen / 4))
            assertLayout(h, top = 24 + 8, dockBottom = 6 + screen / 4, keyboard = 0)
            // One pixel more counts as the keyboard: the dock keeps only its 6 and the root takes
            // the inset.
            h.root.dispatchApplyWindowInsets(insets(screen / 4 + 1))
            assertLayout(h, top = 24 + 8, dockBottom = 6, keyboard = screen / 4 + 1)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test fun splashPlayerFollowsPauseResumeAndIsReleasedOnDestroy() {
        val h = Harness.playing()
        val player = h.player
        h.ctl.pause()
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).state)
        h.ctl.resume()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        // END is the shadow player's state after release.
        h.ctl.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test fun everyWebViewIsPausedResumedAndDestroyed() {
        val h = Harness.launched()
        // Tabs 0, 2 and 3 plus the enquiry overlay opened from the button make four WebViews.
        h.dockTap(2); h.dockTap(3); h.fab.performClick()
        val webs = h.webs
        assertEquals(4, webs.size)
        h.ctl.pause()
        webs.forEach { assertTrue(shadowOf(it).wasOnPauseCalled()) }
        h.ctl.resume()
        webs.forEach { assertTrue(shadowOf(it).wasOnResumeCalled()) }
        h.ctl.pause().stop().destroy()
        webs.forEach { assertTrue(shadowOf(it).wasDestroyCalled()) }
    }
}
