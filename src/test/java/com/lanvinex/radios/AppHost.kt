/*
 * Drives the app under Robolectric from launch to page calls. The constructor launches both
 * activities, page() calls the JavaScript bridge by reflection, and android() then routes started
 * services and drains the main looper. The readers (scripts, pageStates, notification) inspect
 * what the app produced. Scripts are recorded only when a test installs ScriptRecordingWebView.
 * The service controller and startId persist across calls, so a PlayerService that has not stopped
 * itself keeps receiving later intents.
 */
package com.lanvinex.radios

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * The host's part, as Android does it, for the launcher and the tests: starts the app from its
 * launcher, hands every intent that the app starts for PlayerService to one PlayerService, ends
 * that service once it stops itself, and runs the main looper. It holds no app logic.
 */
class AppHost {
    val activity: WebviewActivity
    val webView: WebView
    var service: ServiceController<PlayerService>? = null
        private set
    private var startId = 0

    init {
        // MainActivity must start an activity during setup; its intent is the one WebviewActivity
        // is then built with, as Android would deliver it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity = Robolectric.buildActivity(WebviewActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        // Assumes the WebView is the first child of the content frame; any other layout makes this
        // cast throw.
        webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    /** Every script that the app evaluated in the page, in order. */
    val scripts: MutableList<String> get() = Shadow.extract<ScriptRecordingWebView>(webView).scripts

    /** The playback states that reached the page's script, in order. */
    fun pageStates(): List<String> = scripts.filter { "__darApplyNativePlaybackState(" in it }
        .map { JSONObject(it.substringAfter("__darApplyNativePlaybackState(").substringBeforeLast(");}")) }
        .map { it.getString("state") + " " + it.getJSONObject("station").optString("name") }

    /** The page calls the AndroidApp bridge; then Android does its part. */
    fun page(method: String, vararg args: Any) {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidApp")
        // Picks the first public method with that name, ignoring overloads, so args must match its
        // parameter types exactly.
        bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
        android()
    }

    /** Hands each started intent for PlayerService to the one PlayerService, then runs the main looper. */
    fun android() {
        val application = shadowOf(activity.application)
        while (true) {
            // The intent's component is not checked: every started service goes to PlayerService.
            // The loop ends when the queue is empty.
            val intent: Intent = application.nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(PlayerService::class.java).create()
            service = controller
            // Start ids count up from 1 across all services this host creates.
            controller.withIntent(intent).startCommand(0, ++startId)
            // A service that stopped itself is destroyed and forgotten, so the next intent creates
            // a fresh PlayerService.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** ExoPlayer makes its audio session id on a background thread: runs the main looper until it arrives. */
    fun awaitAudioSession() {
        val deadline = System.currentTimeMillis() + 5000
        // Gives up silently after 5 s; throws at once if PlaybackManager has no player.
        while (PlaybackManager.player!!.audioSessionId == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * 1001 is the id PlayerService posts its foreground notification under; null once it is
     * cancelled or never posted.
     */
    fun notification(): Notification? =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(1001)
}

/** Keeps every script that the app evaluates, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class ScriptRecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps ShadowWebView's own record of the last script working.
        super.evaluateJavascript(script, callback)
    }
}
