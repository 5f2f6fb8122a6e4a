/*
 * Tests native playback end to end. Page calls and intents reach PlayerService through AppHost;
 * the tests then check the shared player in PlaybackManager, the foreground notification, and the
 * playback states and levels scripted back into the page. They cover how station data is read, the
 * play/pause toggle, stop, the window that suppresses page commands, notification and
 * MediaController actions, task removal and the visualizer level. Each test ends by destroying the
 * service and releasing PlaybackManager, because its player and station outlive a test.
 */
package com.lanvinex.radios

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.media.audiofx.Visualizer
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.lanvinex.radios.stubs.ShadowDeviceVisualizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVisualizer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class PlaybackTest {
    private val stream = "https://stream.radio-site.example/live.mp3"
    /**
     * JSON with id, name, stream and logo, as the page sends a station.
     */
    private val station = """{"id":"7","name":"Example FM","stream":"$stream","logo":"https://radio-site.example/7.png"}"""
    private val host = AppHost()

    @After
    fun endService() {
        host.service?.destroy()
        PlaybackManager.release()
    }

    /**
     * Sends an intent as a notification or another app would; setClass makes it explicit, and
     * android() delivers it.
     */
    private fun startService(intent: Intent) {
        host.activity.startService(intent.setClass(host.activity, PlayerService::class.java))
        host.android()
    }

    private fun player() = PlaybackManager.player!!
    private fun stream() = player().currentMediaItem?.localConfiguration?.uri?.toString()
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun actions(n: Notification) = n.actions.map { it.title.toString() }
    /**
     * Kotlin's infix and binds tighter than !=, so this tests the ongoing bit.
     */
    private fun ongoing(n: Notification) = n.flags and Notification.FLAG_ONGOING_EVENT != 0
    /**
     * Reads the number between the call's opening parenthesis and the first ")".
     */
    private fun levels() = host.scripts.filter { "__darApplyNativeLevel(" in it }
        .map { it.substringAfter("__darApplyNativeLevel(").substringBefore(")").toDouble() }

    @Test
    fun playStartsTheStationInAForegroundNotification() {
        host.page("playRadio", station)

        assertEquals(stream, stream())
        assertEquals("Example FM", player().mediaMetadata.title)
        assertEquals("إذاعات دار الحديث السلفية", player().mediaMetadata.artist)
        assertTrue(player().playWhenReady)
        val service = shadowOf(host.service!!.get())
        // The service went to the foreground with the same notification id that AppHost reads.
        assertEquals(1001, service.lastForegroundNotificationId)
        val notification = host.notification()!!
        assertEquals("Example FM", title(notification))
        assertEquals("يتم تشغيل البث", text(notification))
        assertEquals(listOf("إيقاف مؤقت", "إيقاف"), actions(notification))
        assertEquals("playing Example FM", host.pageStates().last())
    }

    @Test
    fun stationRules() {
        // A blank stream starts nothing, at the bridge and at the service.
        host.page("playRadio", """{"name":"Example FM","stream":" "}""")
        // A blank stream is refused before any service starts.
        assertNull(host.service)
        startService(Intent(PlayerService.ACTION_PLAY))
        // An ACTION_PLAY with no station posts no notification and sends the page no state.
        assertNull(host.notification())
        assertTrue(host.pageStates().isEmpty())

        // A payload that is not JSON is the stream, under the default name.
        host.page("playRadio", stream)
        assertEquals(stream, stream())
        assertEquals("إذاعة دار الحديث السلفية", title(host.notification()!!))

        // A blank name gives the default title.
        host.page("playRadio", """{"name":"","stream":"http://other.example/a.aac"}""")
        assertEquals(PlaybackManager.DEFAULT_TITLE, player().mediaMetadata.title)
    }

    @Test
    fun intentExtrasFormBesideStationJson() {
        startService(Intent(PlayerService.ACTION_PLAY).putExtra(PlayerService.EXTRA_TITLE, "Extras FM")
            .putExtra(PlayerService.EXTRA_STREAM, stream).putExtra(PlayerService.EXTRA_LOGO, "l.png"))
        // Station takes id, name, stream and logo; extras carry no id, so it is empty.
        assertEquals(PlaybackManager.Station("", "Extras FM", stream, "l.png"), PlaybackManager.station)

        // station_json that is not JSON falls through to the extras; a blank title there gets a name.
        startService(Intent(PlayerService.ACTION_PLAY).putExtra(PlayerService.EXTRA_STATION_JSON, "{oops")
            .putExtra(PlayerService.EXTRA_STREAM, "http://other.example/b.mp3"))
        assertEquals(PlaybackManager.Station("", "محطة المثال", "http://other.example/b.mp3", ""), PlaybackManager.station)

        startService(Intent(PlayerService.ACTION_PLAY).putExtra(PlayerService.EXTRA_STATION_JSON, station)
            .putExtra(PlayerService.EXTRA_TITLE, "ignored"))
        assertEquals(PlaybackManager.Station("7", "Example FM", stream, "https://radio-site.example/7.png"), PlaybackManager.station)
    }

    @Test
    fun playingTheSameStreamPausesThenResumes() {
        host.page("playRadio", station)
        // The same stream a second time pauses: the first action turns to play and the
        // notification is no longer ongoing.
        host.page("playRadio", station)
        assertFalse(player().playWhenReady)
        var notification = host.notification()!!
        assertEquals("تم إيقاف البث مؤقتاً", text(notification))
        assertEquals(listOf("تشغيل", "إيقاف"), actions(notification))
        assertFalse(ongoing(notification))
        assertEquals("paused Example FM", host.pageStates().last())

        host.page("playRadio", station)
        assertTrue(player().playWhenReady)
        notification = host.notification()!!
        assertEquals("يتم تشغيل البث", text(notification))
        assertTrue(ongoing(notification))
        assertEquals("playing Example FM", host.pageStates().last())

        // pauseRadio pauses whether or not it was playing.
        host.page("pauseRadio", station)
        assertFalse(player().playWhenReady)
        assertEquals("paused Example FM", host.pageStates().last())
    }

    @Test
    fun anotherStreamPlaysInsteadOfToggling() {
        host.page("playRadio", station)
        // A different stream replaces the current one and plays, rather than toggling.
        host.page("playRadio", """{"name":"Other FM","stream":"http://other.example/b.mp3"}""")
        assertEquals("http://other.example/b.mp3", stream())
        assertTrue(player().playWhenReady)
        assertEquals("Other FM", title(host.notification()!!))
    }

    @Test
    fun stopClearsThePlayerAndEndsTheService() {
        host.page("playRadio", station)
        val player = player()
        val service = host.service!!.get()
        host.page("stopRadio")

        // Stop empties the player, stops the service and cancels the notification.
        assertEquals(0, player.mediaItemCount)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(host.notification())
        // The page gets two stopped states, the first with no station name.
        assertEquals(listOf("stopped ", "stopped Example FM"), host.pageStates().takeLast(2))
    }

    @Test
    fun pageAudioSuppressesPauseAndStopForAWhile() {
        host.page("playRadio", station)
        // While the window lasts, pause and stop from the page are ignored and the page still sees
        // playing.
        host.page("setSuppressNativePlaybackCommands", true)
        host.page("pauseRadio", station)
        host.page("stopRadio")
        assertTrue(player().playWhenReady)
        assertEquals("playing Example FM", host.pageStates().last())

        // The window is kept on the wall clock, which Robolectric does not advance.
        Thread.sleep(1510)
        // 1510 ms is enough for the window to lapse; lengthening the window beyond that breaks
        // this test.
        host.page("pauseRadio", station)
        assertFalse(player().playWhenReady)

        host.page("setSuppressNativePlaybackCommands", true)
        // Setting false ends the window at once, so the stop below goes through and the service
        // stops itself.
        host.page("setSuppressNativePlaybackCommands", false)
        host.page("stopRadio")
        assertNull(host.service)
    }

    @Test
    fun notificationActionsReachTheService() {
        host.page("playRadio", station)
        // actions[0] toggles pause and play; send() starts the service, and android() delivers the
        // intent.
        host.notification()!!.actions[0].actionIntent.send()
        host.android()
        assertFalse(player().playWhenReady)
        assertEquals("paused Example FM", host.pageStates().last())

        host.notification()!!.actions[0].actionIntent.send()
        host.android()
        assertTrue(player().playWhenReady)

        // actions[1] stops, and the service ends.
        host.notification()!!.actions[1].actionIntent.send()
        host.android()
        assertNull(host.service)
        assertEquals("stopped Example FM", host.pageStates().last())

        host.page("playRadio", station)
        // Dismissing the notification through deleteIntent also removes it.
        host.notification()!!.deleteIntent.send()
        host.android()
        assertNull(host.notification())
    }

    @Test
    fun mediaControllerSeesTheButtonsAndItsStopStops() {
        host.page("playRadio", station)
        val service = host.service!!.get()
        val component = ComponentName(service, PlayerService::class.java)
        // Registers the service's binder so bindService, and with it the MediaController, can
        // connect under Robolectric.
        shadowOf(service.application).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)))
        val future = MediaController.Builder(service, SessionToken(service, component)).buildAsync()
        shadowOf(Looper.getMainLooper()).idle()
        val controller = future.get()

        // The session offers play/pause and stop, in that order.
        assertEquals(listOf(Player.COMMAND_PLAY_PAUSE, Player.COMMAND_STOP), controller.mediaButtonPreferences.map { it.playerCommand })
        controller.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("paused Example FM", host.pageStates().last())

        // The controller's stop takes the same path as the app's stop: the service stops itself
        // and the page hears stopped.
        controller.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("stopped Example FM", host.pageStates().last())
        controller.release()
    }

    @Test
    fun removingTheTaskStopsPlayback() {
        host.page("playRadio", station)
        val service = host.service!!.get()
        // Removing the task stops playback and ends the service.
        service.onTaskRemoved(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(PlaybackManager.isPlaying)
        assertEquals("stopped Example FM", host.pageStates().last())
    }

    @Test
    @Config(shadows = [ScriptRecordingWebView::class, ShadowDeviceVisualizer::class])
    fun visualizerLevelReachesThePageWhilePlaying() {
        host.page("playRadio", station)
        // The visualizer is set up only once the player has an audio session id.
        host.awaitAudioSession()
        // Read by reflection from PlayerService's private field.
        val field = PlayerService::class.java.getDeclaredField("visualizer").apply { isAccessible = true }
        val visualizer = field.get(host.service!!.get()) as Visualizer
        assertEquals(1024, visualizer.captureSize)
        // The source reads this var on each capture, so changing it changes the next waveform.
        var sample: Byte = 64
        Shadow.extract<ShadowVisualizer>(visualizer).setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getWaveForm(waveform: ByteArray): Int {
                waveform.fill(sample)
                return Visualizer.SUCCESS
            }
        })
        Shadow.extract<ShadowVisualizer>(visualizer).triggerDataCapture()
        shadowOf(Looper.getMainLooper()).idle()
        // Unsigned samples around 128, so 64 gives rms 64: (0.5 - 0.08) / 1.35, squared, times 0.18.
        assertEquals(0.0174, levels().last(), 0.0001)
        // 128 is the centre, so rms 0 gives (0 - 0.08) / 1.35, below zero, which the level clamps
        // to 0.0.
        sample = 128.toByte()
        Shadow.extract<ShadowVisualizer>(visualizer).triggerDataCapture()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.0, levels().last(), 0.0)

        host.page("pauseRadio", station)
        // Pausing sends the page a level of 0 at once.
        assertEquals(0.0, levels().last(), 0.0)
    }

    @Test
    fun levelIsZeroWhenNoVisualizerCanStart() {
        // Without ShadowDeviceVisualizer no visualizer starts here, yet the page is still sent
        // levels, each 0.0.
        host.page("playRadio", station)
        host.awaitAudioSession()
        assertTrue(levels().isNotEmpty())
        assertTrue(levels().all { it == 0.0 })
    }
}
