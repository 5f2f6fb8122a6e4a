/*
 * Checks the launch path without AppHost. MainActivity must hand off to WebviewActivity and
 * finish, and the WebView it shows must have JavaScript on, the AndroidApp bridge attached and the
 * site loaded.
 */
package com.lanvinex.radios

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * No ScriptRecordingWebView shadow is installed here, since no scripts are read.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherOpensTheSiteInAWebView() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, next.component?.className)
        assertTrue(main.isFinishing)

        val activity = Robolectric.buildActivity(WebviewActivity::class.java, next).setup().get()
        // Activity.findViewById goes through the window's decor view, so this reaches the same
        // view AppHost uses.
        val webView = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidApp"))
        assertEquals("https://app.radio-site.example", shadowOf(webView).lastLoadedUrl)
    }
}
