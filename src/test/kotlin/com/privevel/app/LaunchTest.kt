package com.privevel.app

import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private fun assertHome(h: Harness) {
        assertEquals("নমুনা মন্দির", h.barTitle.text)
        assertEquals(5, h.dock.childCount)
        assertEquals("file:///android_asset/home.html", h.url)
        assertEquals(View.VISIBLE, h.topBar.getChildAt(1).visibility)
    }

    @Test fun playerErrorShowsApp() = assertHome(Harness.launched())

    @Test fun splashCompletionShowsAppOnce() {
        val ctx = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("android.resource://${ctx.packageName}/${R.raw.splash}")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), ShadowMediaPlayer.MediaInfo(1500, 0))
        val h = Harness().createSurface()
        assertEquals(1, h.root.childCount) // still the splash surface
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertHome(h)
        assertEquals(1, h.webs.size)
    }
}
