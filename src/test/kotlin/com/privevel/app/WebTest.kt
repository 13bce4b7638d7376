/*
 * Tests how the WebView clients route links, report load errors and progress, inject site styling,
 * show full-screen media and answer file choosers. Each test calls the WebViewClient and
 * WebChromeClient of Harness.web directly, with requests built by Harness.req. It then reads the
 * started intents, view visibility, and the shadow WebView's loads, reloads and evaluated script.
 */
package com.privevel.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for the host's WebView provider, which Robolectric lacks, in the one call
 * onActivityResult makes: RESULT_OK with data gives its URI, anything else null.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    /**
     * Robolectric runs this static in place of FileChooserParams.parseResult, and a result with no
     * data URI also gives null.
     */
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

/** Jobs 9 to 13: link routing, load errors and progress, site chrome, full-screen media and file upload. */
@RunWith(RobolectricTestRunner::class)
class WebTest {
    /**
     * The failure handed to onReceivedError in the error tests.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "offline"
    }

    @Test fun linksRouteByHostSchemeAndPage() {
        val h = Harness.launched()
        val home = h.web
        val local = h.client
        h.dockTap(3)
        val remote = h.client
        fun route(url: String) = remote.shouldOverrideUrlLoading(h.web, Harness.req(url))

        // Same-host pages stay in the WebView: the call returns false and starts nothing.
        assertFalse(route("https://mandir.example/faq/"))
        assertNull(h.startedIntent())
        // Other hosts open outside the app.
        assertTrue(route("https://m.youtube.com/watch?v=1"))
        assertEquals("https://m.youtube.com/watch?v=1", h.startedIntent().dataString)
        // The home page's own client hands out even a main-host link.
        assertTrue(local.shouldOverrideUrlLoading(home, Harness.req("https://mandir.example/faq/")))
        assertEquals(Intent.ACTION_VIEW, h.startedIntent().action)
        // Schemes the WebView handles itself are left to it.
        listOf("blob:https://mandir.example/1", "data:text/plain,a", "about:blank", "javascript:void(0)", "file:///android_asset/home.html")
            .forEach { assertFalse(it, route(it)) }
        assertTrue(route("upi://pay?pa=temple@bank"))
        h.startedIntent().let { assertEquals(listOf(Intent.ACTION_VIEW, "upi://pay?pa=temple@bank"), listOf(it.action, it.dataString)) }

        // The intent URI is parsed into a zxing view intent with the BROWSABLE category.
        val intentUri = "intent://scan/#Intent;scheme=zxing;package=com.scan;S.browser_fallback_url=https%3A%2F%2Fmandir.example%2Fscan;end"
        assertTrue(route(intentUri))
        h.startedIntent().let {
            assertEquals("zxing://scan/", it.dataString)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        // With activity checking on, nothing resolves zxing, so the decoded fallback URL loads in
        // the tab.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(route(intentUri))
        assertEquals("https://mandir.example/scan", h.url)

        // Checking is turned off again so the download's view intent can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        shadowOf(h.web).downloadListener.onDownloadStart("https://mandir.example/a.pdf", "", "", "application/pdf", 1)
        assertEquals("https://mandir.example/a.pdf", h.startedIntent().dataString)
    }

    @Test fun mainFrameErrorCoversOnlyItsWebViewUntilRetried() {
        val h = Harness.launched()
        h.dockTap(3)
        val page = h.web
        // A failed subresource leaves the page shown.
        h.client.onReceivedError(page, Harness.req("https://mandir.example/x.png", mainFrame = false), error)
        assertEquals(View.GONE, h.errorView.visibility)
        h.client.onReceivedError(page, Harness.req(h.url!!), error)
        assertEquals(View.VISIBLE, h.errorView.visibility)
        // The error belongs to the purohit WebView, so another tab hides it and returning shows it
        // again.
        h.dockTap(2)
        assertEquals(View.GONE, h.errorView.visibility)
        h.dockTap(3)
        assertEquals(View.VISIBLE, h.errorView.visibility)
        (h.errorView as android.view.ViewGroup).getChildAt(1).performClick()
        // The error view's second child retries: it hides the error and reloads once.
        assertEquals(View.GONE, h.errorView.visibility)
        assertEquals(1, shadowOf(page).reloadInvocations)
        h.client.onReceivedError(page, Harness.req(h.url!!), error)
        // The toolbar reload also clears the error and reloads.
        h.btnReload.performClick()
        assertEquals(View.GONE, h.errorView.visibility)
        assertEquals(2, shadowOf(page).reloadInvocations)
    }

    @Test fun progressBarFollowsTheVisiblePageOnly() {
        val h = Harness.launched()
        val home = h.web
        h.dockTap(3)
        h.chrome.onProgressChanged(h.web, 30)
        assertEquals(View.VISIBLE, h.progress.visibility)
        // Progress from the hidden home WebView is ignored, so the bar stays.
        h.chrome.onProgressChanged(home, 100)
        assertEquals(View.VISIBLE, h.progress.visibility)
        h.chrome.onProgressChanged(h.web, 100)
        assertEquals(View.GONE, h.progress.visibility)
    }

    @Test fun siteChromeIsHiddenOnMainHostOnly() {
        val h = Harness.launched()
        h.dockTap(2) // astro: booking.mandir.example
        // Neither a page finish nor progress on booking.mandir.example injects script.
        h.client.onPageFinished(h.web, h.url)
        h.chrome.onProgressChanged(h.web, 60)
        assertNull(shadowOf(h.web).lastEvaluatedJavascript)
        h.dockTap(3) // purohit: mandir.example
        // On the main host, injection waits for progress above 40.
        h.chrome.onProgressChanged(h.web, 40)
        assertNull(shadowOf(h.web).lastEvaluatedJavascript)
        h.chrome.onProgressChanged(h.web, 41)
        assertTrue(shadowOf(h.web).lastEvaluatedJavascript.contains("adi-app-css"))
        h.dockTap(4)
        h.client.onPageFinished(h.web, "https://www.mandir.example/bengali-panjika/")
        assertTrue(shadowOf(h.web).lastEvaluatedJavascript.contains("adi-app-css"))
    }

    @Test fun fullScreenElementCoversAppOnceAndRestoresBars() {
        val h = Harness.launched()
        val hidden = mutableListOf<String>()
        val video = View(h.act)
        // The custom view goes on top of root, and the decor view is set full screen.
        h.chrome.onShowCustomView(video) { hidden += "first" }
        assertEquals(video, h.root.getChildAt(h.root.childCount - 1))
        val ui = h.act.window.decorView.systemUiVisibility
        assertTrue(ui and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        h.chrome.onShowCustomView(View(h.act)) { hidden += "second" }
        // A second request while one is shown is refused at once through its own callback.
        assertEquals(listOf("second"), hidden)
        h.chrome.onHideCustomView()
        // Hiding calls the first callback, removes its view and clears the full-screen flag.
        assertEquals(listOf("second", "first"), hidden)
        assertNull(video.parent)
        assertEquals(0, h.act.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    @Config(shadows = [ShadowFileChooserParams::class])
    @Test fun fileChooserAnswersEachRequestOnce() {
        val h = Harness.launched()
        val answers = mutableListOf<String>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        fun ask(name: String) = h.chrome.onShowFileChooser(h.web, ValueCallback { answers += "$name=${it?.toList()}" }, params)

        assertTrue(ask("a"))
        assertTrue(ask("b"))
        // A new request first answers the pending one with null.
        assertEquals(listOf("a=null"), answers)
        // Each request launched a chooser, and the second read discards the other, so the next
        // read is c's. Request code 77 is expected.
        val req = shadowOf(h.act).nextStartedActivityForResult.also { shadowOf(h.act).nextStartedActivityForResult }
        assertEquals(77, req.requestCode)
        shadowOf(h.act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://pics/1")))
        // Only the pending callback, b, gets the first result; the second result finds nothing
        // pending and is dropped.
        shadowOf(h.act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://pics/2")))
        assertEquals(listOf("a=null", "b=[content://pics/1]"), answers)
        assertTrue(ask("c"))
        // A cancelled chooser answers null.
        shadowOf(h.act).receiveResult(shadowOf(h.act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("c=null", answers.last())
    }
}
