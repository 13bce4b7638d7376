/*
 * Checks how MainActivity moves between screens. Dock tabs each get a WebView on first visit and
 * keep it. The drawer opens from the menu button and closes by its close button, the scrim or the
 * back key. Drawer pages open as an overlay WebView above the current tab. The back key is checked
 * in order: full-screen media, drawer, overlay, tab history, home tab and finally the activity.
 */
package com.privevel.app

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3, 4, 5 and 15: dock tabs, the drawer, overlay pages and the back key. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * Resource id the ImageView's drawable was made from, which tells the menu icon from the back
     * icon.
     */
    private fun icon(v: View) = shadowOf((v as ImageView).drawable).createdFromResId
    /**
     * The drawer counts as open only when both the drawer and the scrim show.
     */
    private fun drawerShown(h: Harness) = h.drawer.visibility == View.VISIBLE && h.scrim.visibility == View.VISIBLE

    @Test fun dockTabsLoadOnceAndKeepTheirWebViews() {
        val h = Harness.launched()
        assertEquals(View.GONE, h.fab.visibility)
        h.dockTap(3)
        val purohit = h.web
        assertEquals("https://mandir.example/purohit-booking/", h.url)
        assertEquals(listOf("পুরোহিত বুকিং", "mandir.example"), listOf(h.barTitle.text, h.barSub.text))
        assertEquals(Color.parseColor("#B84A12"), h.dockLabel(3).currentTextColor)
        assertEquals(Color.parseColor("#8D6E5C"), h.dockLabel(0).currentTextColor)
        assertEquals(View.VISIBLE, h.fab.visibility)
        assertNotNull(h.find("জিজ্ঞাসা পাঠান", h.fab))

        // Two history entries give the purohit WebView somewhere to go back to, so canGoBack after
        // returning proves the same view kept its state.
        shadowOf(purohit).pushEntryToHistory("https://mandir.example/purohit-booking/"); shadowOf(purohit).pushEntryToHistory("https://mandir.example/puja/")
        h.dockTap(2)
        assertEquals(View.GONE, h.fab.visibility)
        assertEquals("booking.mandir.example", h.barSub.text)
        h.dockTap(3)
        assertSame(purohit, h.web)
        assertTrue(h.web.canGoBack())
        // Only the tabs visited so far (home, 3 and 2) have WebViews.
        assertEquals(3, h.webs.size)
        h.dockTap(1)
        assertNotNull(h.find("ভর্তির জিজ্ঞাসা", h.fab))
        assertEquals(View.VISIBLE, h.fab.visibility)
    }

    @Test fun drawerOpensNavigatesAndClosesEveryWay() {
        val h = Harness.launched()
        h.menu()
        assertTrue(drawerShown(h))
        assertNotNull(h.find("Sitename v2.0", h.drawer))
        h.tap("Facebook")
        h.startedIntent().let { assertEquals(listOf(Intent.ACTION_VIEW, "https://www.facebook.com/samplemandir"), listOf(it.action, it.dataString)) }
        h.tap("ফ্রি কুণ্ডলি")
        assertFalse(drawerShown(h))
        assertEquals("https://mandir.example/kundli-astro/", h.url)

        h.dockTap(0); h.menu()
        val head = h.drawer.getChildAt(0) as ViewGroup
        // The last child of the drawer head closes the drawer.
        head.getChildAt(head.childCount - 1).performClick(); h.idle(1000)
        assertFalse(drawerShown(h))
        h.menu(); h.scrim.performClick(); h.idle(1000)
        assertFalse(drawerShown(h))
        h.menu(); h.act.onBackPressed(); h.idle(1000)
        assertFalse(drawerShown(h))
        // Back with the drawer open only closes it.
        assertFalse(h.act.isFinishing)
    }

    @Test fun overlayStepsBackThroughHistoryThenShowsTheTabAgain() {
        val h = Harness.launched()
        h.dockTap(4)
        val tab = h.web
        h.menu(); h.tap("ব্লগ")
        val page = h.web
        assertEquals("https://mandir.example/blog/", h.url)
        assertEquals(R.drawable.ic_back, icon(h.btnMenu))
        assertEquals(View.VISIBLE, h.btnReload.visibility)
        h.btnOpen.performClick()
        assertEquals("https://mandir.example/blog/", h.startedIntent().dataString)
        h.btnReload.performClick()
        assertEquals(1, shadowOf(page).reloadInvocations)

        shadowOf(page).pushEntryToHistory("https://mandir.example/blog/"); shadowOf(page).pushEntryToHistory("https://mandir.example/blog/post/")
        // With history present, the menu button, now a back icon, steps the overlay back instead
        // of closing it.
        h.menu()
        assertEquals(1, shadowOf(page).goBackInvocations)
        assertSame(page, h.web)
        // The back key now closes the overlay: its WebView is destroyed, and the panjika tab, its
        // title and the menu icon return.
        h.act.onBackPressed()
        assertTrue(shadowOf(page).wasDestroyCalled())
        assertSame(tab, h.web)
        assertEquals(R.drawable.ic_menu, icon(h.btnMenu))
        assertEquals("বাংলা পঞ্জিকা", h.barTitle.text)
    }

    @Test fun openInBrowserHandsOutOnlyWebPages() {
        val h = Harness.launched()
        // The home tab shows a bundled file page, so nothing is handed to a browser.
        h.btnOpen.performClick()
        assertNull(h.startedIntent())
    }

    @Test fun backKeyClosesFullScreenDrawerOverlayTabThenApp() {
        val h = Harness.launched()
        h.dockTap(3)
        shadowOf(h.web).pushEntryToHistory("https://mandir.example/a/"); shadowOf(h.web).pushEntryToHistory("https://mandir.example/b/")
        h.menu()
        val video = View(h.act)
        h.chrome.onShowCustomView(video) {}

        // The first back leaves full screen and removes the custom view, while the drawer stays
        // open under it.
        h.act.onBackPressed(); h.idle(1000)
        assertNull(video.parent)
        assertTrue(drawerShown(h))
        h.act.onBackPressed(); h.idle(1000)
        assertFalse(drawerShown(h))
        h.menu(); h.tap("প্রশ্নোত্তর")
        assertEquals("https://mandir.example/faq/", h.url)
        // Back closes the overlay and shows the purohit tab again.
        h.act.onBackPressed()
        assertEquals("https://mandir.example/purohit-booking/", h.url)
        // Purohit has history, so back steps it back instead of changing tab.
        h.act.onBackPressed()
        assertEquals(1, shadowOf(h.web).goBackInvocations)
        h.act.onBackPressed()
        assertEquals("file:///android_asset/home.html", h.url)
        assertFalse(h.act.isFinishing)
        // Back finishes the activity only from the home tab with nothing left to close.
        h.act.onBackPressed()
        assertTrue(h.act.isFinishing)
    }
}
