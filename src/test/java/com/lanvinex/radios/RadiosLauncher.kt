/*
 * Runs the app in Robolectric and prints, call by call, what the page, the notification, the
 * service and the player show. It calls the page through AppHost as a user would: play, the same
 * station again to pause, again to resume, then stop. The number of page states seen before each
 * call lets it print only the states that call produced.
 */
package com.lanvinex.radios

import android.app.Notification
import java.io.OutputStream
import java.io.PrintStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: Robolectric hosts the app as Android would (see README). Not run by `mvn test`:
 * `mvn -q test -Dtest=RadiosLauncher -Dstation='{...}'` starts it. It asserts nothing; every
 * result that it prints comes from the app's own classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class RadiosLauncher {
    @Test
    fun start() {
        // The station comes from the system property when given, else from the default JSON.
        val station = System.getProperty("station")
            ?: """{"id":"1","name":"Example FM","stream":"https://stream.radio-site.example/live.mp3","logo":""}"""
        val host = AppHost()
        println("WebView loaded: ${org.robolectric.Shadows.shadowOf(host.webView).lastLoadedUrl}")
        for ((method, args) in listOf(
            "playRadio" to arrayOf<Any>(station),
            "playRadio" to arrayOf<Any>(station),
            "playRadio" to arrayOf<Any>(station),
            "stopRadio" to arrayOf<Any>(),
        )) {
            // Counted before the call so that drop(seen) leaves only the states this call
            // produced.
            val seen = host.pageStates().size
            // Robolectric prints each matched broadcast: that is the host's noise, not the app's.
            val err = System.err
            System.setErr(PrintStream(OutputStream.nullOutputStream()))
            // The finally restores stderr even when the bridge call throws; the exception then
            // still ends the run.
            try { host.page(method, *args) } finally { System.setErr(err) }
            println("\n== page calls $method(${args.joinToString()})")
            val notification = host.notification()
            if (notification == null) {
                println("notification: none")
            } else {
                val extras = notification.extras
                println("notification: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | " +
                    "${extras.getCharSequence(Notification.EXTRA_TEXT)} | actions: " +
                    notification.actions.joinToString { it.title } +
                    if (notification.flags and Notification.FLAG_ONGOING_EVENT != 0) " | ongoing" else "")
            }
            println("PlayerService: " + if (host.service == null) "not running" else "running")
            val player = PlaybackManager.player
            println("player: " + if (player == null) "none" else
                "${player.currentMediaItem?.localConfiguration?.uri ?: "no stream"}, playWhenReady=${player.playWhenReady}")
            val states = host.pageStates().drop(seen)
            println("page got: " + states.ifEmpty { listOf("nothing") }.joinToString(", "))
        }
    }
}
