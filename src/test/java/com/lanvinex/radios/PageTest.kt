/*
 * Tests what the WebView side of the app does: bridge calls for share, links, reporting and
 * rating; which URLs the WebViewClient keeps or hands to other apps; offline and back handling;
 * and the scripts and padding that follow page loads, insets and console messages. Each test
 * drives the page through AppHost. It then reads what was started from the application's shadow
 * and what was evaluated from host.scripts.
 */
package com.lanvinex.radios

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class PageTest {
    /**
     * JUnit makes a new instance for each test, so every test launches the app afresh.
     */
    private val host = AppHost()
    private val web = shadowOf(host.webView)
    private val app = shadowOf(host.activity.application)

    /**
     * mainFrame false imitates a subresource such as an image; the other answers are fixed and are
     * what the client sees.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * nextStartedActivity removes the intent from the queue even when it is not a VIEW, so a
     * non-VIEW intent is consumed and lost here.
     */
    private fun viewed(): String? = app.nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun shareOpensAChooserUnlessTheTextNamesTheAppsSite() {
        host.page("share", "Listen to Example FM")
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Listen to Example FM", send.getStringExtra(Intent.EXTRA_TEXT))

        // The host is in upper case, yet it still counts as the app's own site, so the match
        // ignores case; a popup script runs instead of a chooser.
        host.page("share", "Open https://APP.radio-site.example/7")
        assertNull(app.nextStartedActivity)
        assertTrue("openPopup(\"مشاركة التطبيق\"" in host.scripts.last())
    }

    @Test
    fun linksLeaveTheWebViewOnlyForTheirApps() {
        host.page("openUrl", "https://radio-site.example/about")
        assertEquals("https://radio-site.example/about", viewed())
        // A file: URL starts no activity.
        host.page("openUrl", "file:///sdcard/Download/list.txt")
        assertNull(app.nextStartedActivity)

        val client = web.webViewClient
        for (url in listOf("https://wa.me/1555", "https://api.whatsapp.com/send?phone=1", "mailto:a@b.example", "tel:+15555550100")) {
            // True means the client took the URL away from the WebView and sent it out as a VIEW
            // intent.
            assertTrue(url, client.shouldOverrideUrlLoading(host.webView, request(url)))
            assertEquals(url, viewed())
        }
        // The app's own site returns false, so the WebView loads it itself and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(host.webView, request("https://app.radio-site.example/stations")))
        assertNull(app.nextStartedActivity)

        // No app here handles mailto:, as on a device without a mail app.
        app.checkActivities(true)
        // With checkActivities on, starting an unresolvable intent throws, so this passes only if
        // the client catches that and still claims the URL.
        assertTrue(client.shouldOverrideUrlLoading(host.webView, request("mailto:a@b.example")))
    }

    @Test
    fun reportProblemOpensTheWhatsAppLink() {
        host.page("reportProblem")
        val url = viewed()!!
        // Only the start is fixed: the number and the encoded opening words; the rest of the text
        // may change.
        assertTrue(url, url.startsWith("https://wa.me/15555550100?text=السلام%20عليكم"))
    }

    @Test
    fun rateAppWithNoStoreIdShowsThePopup() {
        host.page("rateApp")
        assertNull(app.nextStartedActivity)
        // With no store id, nothing is started; the page is told to show its own message.
        assertTrue("__darShowRateUnavailable()" in host.scripts.last())
    }

    @Test
    fun onlyAMainFrameErrorShowsTheOfflinePage() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A subresource failure leaves the page alone: nothing is loaded through
        // loadDataWithBaseURL.
        web.webViewClient.onReceivedError(host.webView, request("https://cdn.example/a.png", false), error)
        assertNull(web.lastLoadDataWithBaseURL)

        web.webViewClient.onReceivedError(host.webView, request("https://app.radio-site.example"), error)
        // A main-frame failure replaces the page with an offline page whose retry button reloads
        // the site.
        val page = web.lastLoadDataWithBaseURL.data
        assertTrue("لا يوجد اتصال بالإنترنت" in page)
        assertTrue("<button onclick=\"location.href='https://app.radio-site.example'\">إعادة المحاولة</button>" in page)
    }

    @Test
    fun backGoesBackInHistoryElseLeaves() {
        web.setCanGoBack(true)
        @Suppress("DEPRECATION")
        host.activity.onBackPressed()
        // With history, back goes back once and the activity stays.
        assertEquals(1, web.goBackInvocations)
        assertFalse(host.activity.isFinishing)

        web.setCanGoBack(false)
        @Suppress("DEPRECATION")
        host.activity.onBackPressed()
        // The count stays 1: with no history, back finishes the activity instead.
        assertEquals(1, web.goBackInvocations)
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun finishedPagesAndInsetsGetTheScripts() {
        val looper = shadowOf(Looper.getMainLooper())
        // Cleared so that single() sees only the script onPageFinished adds.
        host.scripts.clear()
        web.webViewClient.onPageFinished(host.webView, "https://app.radio-site.example")
        assertTrue("window.__darNativePlaybackBridge = true;" in host.scripts.single())
        // The safe-area script is posted with a 700 ms delay: at 699 ms only the bridge script
        // exists, and 1 ms more brings it.
        looper.idleFor(Duration.ofMillis(699))
        assertEquals(1, host.scripts.size)
        looper.idleFor(Duration.ofMillis(1))
        assertTrue("--android-safe-bottom" in host.scripts.last())

        // The bottom inset of 48 reaches the page's CSS as safeBottom, while the status bar's 24
        // becomes the WebView's top padding.
        ViewCompat.dispatchApplyWindowInsets(host.webView, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build())
        looper.idle()
        assertTrue("const safeBottom = Math.max(0, 48);" in host.scripts.last())
        assertEquals(24, host.webView.paddingTop)

        ShadowLog.clear()
        // Console messages are logged at DEBUG as "LEVEL: message @ source:line".
        web.webChromeClient.onConsoleMessage(ConsoleMessage("hello", "page.js", 3, ConsoleMessage.MessageLevel.LOG))
        val log = ShadowLog.getLogsForTag("DarWebView").single()
        assertEquals(Log.DEBUG, log.type)
        assertEquals("LOG: hello @ page.js:3", log.msg)
    }
}
