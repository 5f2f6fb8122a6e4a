/*
 * Runs radio playback as a foreground media service that starts, pauses, resumes and stops streams
 * on request and reports each change to the app's activity. Incoming intents and media-session
 * commands both pass through PlaybackManager, which holds the player and the current station.
 * After each action the service updates the session's button preferences and the notification, and
 * sends a playback-state broadcast. While audio plays, a Visualizer attached to the player's audio
 * session turns waveform captures into a level that is broadcast for display. The same
 * notification is used by the service and by media3's notification provider.
 */
package com.lanvinex.radios

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.audiofx.Visualizer
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.media3.common.Player
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.MediaStyleNotificationHelper
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import org.json.JSONObject

class PlayerService : MediaSessionService() {
    /**
     * The action and extra names are the intent contract for starting this service; the state
     * values travel in the playback-state broadcast.
     */
    companion object {
        const val ACTION_PLAY = "com.lanvinex.radios.action.PLAY"
        const val ACTION_PAUSE = "com.lanvinex.radios.action.PAUSE"
        const val ACTION_RESUME = "com.lanvinex.radios.action.RESUME"
        const val ACTION_STOP = "com.lanvinex.radios.action.STOP"
        const val EXTRA_STATION_JSON = "station_json"
        const val EXTRA_TITLE = "title"
        const val EXTRA_STREAM = "stream"
        const val EXTRA_LOGO = "logo"
        const val STATE_PLAYING = "playing"
        const val STATE_PAUSED = "paused"
        const val STATE_STOPPED = "stopped"

        private const val CHANNEL_ID = "radio_playback"
        private const val NOTIFICATION_ID = 1001
    }

    /**
     * Built in onCreate and released in onDestroy; onGetSession hands this same instance to every
     * controller.
     */
    private var mediaSession: MediaSession? = null
    /**
     * Kept so that onDestroy can detach exactly this listener from the player.
     */
    private var playerListener: Player.Listener? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before any notification built with CHANNEL_ID is posted.
        createNotificationChannel()

        val player = PlaybackManager.initialize(this)
        setMediaNotificationProvider(RadioNotificationProvider(this))
        playerListener = object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // No broadcast is sent until a station is known, so changes before the first play
                // stay silent.
                val station = PlaybackManager.station ?: return
                sendPlaybackState(if (playWhenReady) STATE_PLAYING else STATE_PAUSED, station)
                if (playWhenReady) startVisualizerIfPossible() else stopVisualizer()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) startVisualizerIfPossible() else stopVisualizer()
            }

            // A new audio session id needs a new Visualizer; startVisualizerIfPossible compares
            // against the last id it attached to.
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                if (PlaybackManager.isPlaying) startVisualizerIfPossible()
            }
        }.also { player.addListener(it) }
        // Tapping the session or notification opens the app's launcher activity.
        val sessionActivityIntent = packageManager.getLaunchIntentForPackage(packageName)
        val sessionActivityPendingIntent = PendingIntent.getActivity(
            this,
            0,
            sessionActivityIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(sessionActivityPendingIntent)
            .setCallback(RadioSessionCallback())
            .setMediaButtonPreferences(mediaButtons(false))
            .build()
    }

    /**
     * With START_STICKY the system may recreate the service with a null intent, which matches no
     * branch and does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        when (intent?.action) {
            ACTION_PLAY -> {
                val station = intent.toStation()
                // A station without a stream URL is ignored: nothing plays and no foreground
                // notification is posted.
                if (station.stream.isNotBlank()) {
                    PlaybackManager.play(this, station)
                    mediaSession?.setMediaButtonPreferences(mediaButtons(true))
                    // Playback is started before startForeground, so the notification title can
                    // read the new station from PlaybackManager.
                    startForeground(NOTIFICATION_ID, buildNotification(true))
                    sendPlaybackState(STATE_PLAYING, station)
                    startVisualizerIfPossible()
                }
            }

            ACTION_PAUSE -> {
                PlaybackManager.pause()
                mediaSession?.setMediaButtonPreferences(mediaButtons(false))
                // Uses notify instead of startForeground because the service is already in the
                // foreground.
                updateForegroundNotification(showPauseButton = false)
                PlaybackManager.station?.let { sendPlaybackState(STATE_PAUSED, it) }
                stopVisualizer()
            }

            ACTION_RESUME -> {
                PlaybackManager.resume()
                mediaSession?.setMediaButtonPreferences(mediaButtons(true))
                updateForegroundNotification(showPauseButton = true)
                PlaybackManager.station?.let { sendPlaybackState(STATE_PLAYING, it) }
                startVisualizerIfPossible()
            }

            ACTION_STOP -> {
                stopPlaybackFromService()
            }
        }

        return START_STICKY
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    /**
     * Removing the app's task from recents stops playback and ends the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        stopPlaybackFromService()
    }

    override fun onDestroy() {
        stopVisualizer()
        // The listener is detached before the session and the player are released.
        playerListener?.let { listener -> PlaybackManager.player?.removeListener(listener) }
        playerListener = null
        mediaSession?.release()
        mediaSession = null
        PlaybackManager.release()
        super.onDestroy()
    }

    private fun stopPlaybackFromService() {
        // Read before stop() is called, so the stopped broadcast carries the station as it was
        // before stopping.
        val station = PlaybackManager.station
        PlaybackManager.stop()
        stopVisualizer()
        sendPlaybackState(STATE_STOPPED, station)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun updateForegroundNotification(showPauseButton: Boolean) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, buildNotification(showPauseButton))
    }

    /**
     * With showPauseButton true the notification shows the pause action and is ongoing; with false
     * it shows play and can be swiped away, which fires ACTION_STOP through the delete intent.
     */
    private fun buildNotification(showPauseButton: Boolean): Notification {
        val session = mediaSession
        val station = PlaybackManager.station
        val openAppIntent = packageManager.getLaunchIntentForPackage(packageName)
        val openAppPendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(station?.name?.takeIf { it.isNotBlank() } ?: "محطة المثال")
            .setContentText(if (showPauseButton) "يتم تشغيل البث" else "تم إيقاف البث مؤقتاً")
            .setContentIntent(openAppPendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(showPauseButton)
            .setDeleteIntent(serviceIntent(ACTION_STOP))
            .addAction(
                if (showPauseButton) androidx.media3.session.R.drawable.media3_icon_pause
                else androidx.media3.session.R.drawable.media3_icon_play,
                if (showPauseButton) "إيقاف مؤقت" else "تشغيل",
                serviceIntent(if (showPauseButton) ACTION_PAUSE else ACTION_RESUME),
            )
            .addAction(
                androidx.media3.session.R.drawable.media3_icon_stop,
                "إيقاف",
                serviceIntent(ACTION_STOP),
            )

        // MediaStyle needs a session, so a notification built while the session is null has no
        // media style.
        if (session != null) {
            builder.setStyle(MediaStyleNotificationHelper.MediaStyle(session)
                .setShowActionsInCompactView(0, 1)
                .setShowCancelButton(true)
                .setCancelButtonIntent(serviceIntent(ACTION_STOP)))
        }

        return builder.build()
    }

    /**
     * Each action's hashCode serves as its request code, so the pause, resume and stop
     * PendingIntents get separate request codes.
     */
    private fun serviceIntent(action: String): PendingIntent {
        val intent = Intent(this, PlayerService::class.java).setAction(action)
        return PendingIntent.getService(
            this,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }


    /**
     * The first button toggles between play and pause; the second always stops.
     */
    private fun mediaButtons(showPauseButton: Boolean) = ImmutableList.of(
        CommandButton.Builder(if (showPauseButton) CommandButton.ICON_PAUSE else CommandButton.ICON_PLAY)
            .setPlayerCommand(Player.COMMAND_PLAY_PAUSE)
            .setDisplayName(if (showPauseButton) "إيقاف مؤقت" else "تشغيل")
            .build(),
        CommandButton.Builder(CommandButton.ICON_STOP)
            .setPlayerCommand(Player.COMMAND_STOP)
            .setDisplayName("إيقاف")
            .build(),
    )

    private inner class RadioSessionCallback : MediaSession.Callback {
        @Suppress("DEPRECATION")
        override fun onPlayerCommandRequest(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            playerCommand: Int,
        ): Int {
            // A stop from any controller tears down the whole service. Returning success lets the
            // command through to the player as well.
            if (playerCommand == Player.COMMAND_STOP) {
                stopPlaybackFromService()
            }
            return SessionResult.RESULT_SUCCESS
        }
    }

    // Reuses the service's own notification so that media3 and the service show the same one.
    private class RadioNotificationProvider(
        private val context: Context,
    ) : MediaNotification.Provider {
        /**
         * Ignores the supplied buttons and action factory and reuses the service's own
         * notification, with the pause button shown while playWhenReady is true.
         */
        override fun createNotification(
            mediaSession: MediaSession,
            mediaButtonPreferences: ImmutableList<CommandButton>,
            actionFactory: MediaNotification.ActionFactory,
            onNotificationChangedCallback: MediaNotification.Provider.Callback,
        ): MediaNotification = MediaNotification(
            NOTIFICATION_ID,
            (context as PlayerService).buildNotification(mediaSession.player.playWhenReady),
        )

        /**
         * Returns false, so no custom command is handled here.
         */
        override fun handleCustomCommand(
            session: MediaSession,
            action: String,
            extras: Bundle,
        ): Boolean = false
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.media_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "تشغيل الإذاعة في الخلفية"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Holds at most one Visualizer at a time; it is replaced whenever the audio session changes.
     */
    private var visualizer: Visualizer? = null
    /**
     * Zero means no Visualizer is attached, the same value the player reports when it has no audio
     * session.
     */
    private var lastVisualizerSessionId: Int = 0

    private fun startVisualizerIfPossible() {
        val player = PlaybackManager.player ?: return
        val sessionId = player.audioSessionId
        if (sessionId == 0) return
        // An already attached Visualizer on the same session is kept instead of being rebuilt.
        if (visualizer != null && lastVisualizerSessionId == sessionId) return

        stopVisualizer()
        runCatching {
            // Uses the largest supported capture size, capped at 1024 samples.
            val captureSize = Visualizer.getCaptureSizeRange()[1].coerceAtMost(1024)
            Visualizer(sessionId).apply {
                // Held before it is set up, so a failure below still releases it.
                visualizer = this
                setCaptureSize(captureSize)
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(viz: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
                        if (waveform == null) return

                        var sum = 0.0
                        // Each byte is an unsigned sample centred on 128, so the rms can be at most 128.
                        for (byte in waveform) {
                            val sample = (byte.toInt() and 0xFF) - 128
                            sum += sample * sample
                        }

                        // RMS of the waveform, with a noise floor cut off and the rest scaled down to a soft 0..1 level.
                        val rms = kotlin.math.sqrt(sum / waveform.size)
                        // The result is 0 at or below 8% of full scale.
                        val normalizedWave = ((rms / 128.0) - 0.08).coerceAtLeast(0.0)
                        val relaxedLevel = (normalizedWave / 1.35).coerceIn(0.0, 1.0)
                        // Worked example: rms 64 gives 0.42, then 0.3111, then about 0.0174. Full
                        // scale (rms 128) gives 0.92, then 0.6815, then about 0.084, so the sent
                        // level never goes above that.
                        val expandedLevel = (relaxedLevel * relaxedLevel * 0.18).coerceIn(0.0, 1.0)

                        sendVisualizerLevel(expandedLevel)
                    }

                    override fun onFftDataCapture(viz: Visualizer?, fft: ByteArray?, samplingRate: Int) = Unit
                }, Visualizer.getMaxCaptureRate() / 2, true, false)
                enabled = true
                lastVisualizerSessionId = sessionId
            }
        }.onFailure {
            // Any failure while creating or setting up the Visualizer releases whatever was made
            // and resets the level to zero.
            stopVisualizer()
            sendVisualizerLevel(0.0)
        }
    }

    /**
     * Also sends a zero level, so the display drops to silence whenever capture stops.
     */
    private fun stopVisualizer() {
        visualizer?.apply {
            // Release errors are swallowed so the fields below are always reset.
            runCatching {
                enabled = false
                release()
            }
        }
        visualizer = null
        lastVisualizerSessionId = 0
        sendVisualizerLevel(0.0)
    }

    private fun sendVisualizerLevel(level: Double) {
        // setPackage limits delivery to this app's own receivers.
        sendBroadcast(
            Intent(WebviewActivity.ACTION_VISUALIZER_LEVEL)
                .setPackage(packageName)
                .putExtra(WebviewActivity.EXTRA_VISUALIZER_LEVEL, level),
        )
    }

    /**
     * A null station is sent as empty strings in every station field.
     */
    private fun sendPlaybackState(state: String, station: PlaybackManager.Station?) {
        sendBroadcast(
            Intent(WebviewActivity.ACTION_PLAYBACK_STATE)
                .setPackage(packageName)
                .putExtra(WebviewActivity.EXTRA_PLAYBACK_STATE, state)
                .putExtra(WebviewActivity.EXTRA_STATION_ID, station?.id.orEmpty())
                .putExtra(WebviewActivity.EXTRA_STATION_NAME, station?.name.orEmpty())
                .putExtra(WebviewActivity.EXTRA_STATION_STREAM, station?.stream.orEmpty())
                .putExtra(WebviewActivity.EXTRA_STATION_LOGO, station?.logo.orEmpty()),
        )
    }

    /**
     * A JSON extra is preferred. If it fails to parse, the exception is swallowed and the separate
     * title, stream and logo extras are used.
     */
    private fun Intent.toStation(): PlaybackManager.Station {
        val json = getStringExtra(EXTRA_STATION_JSON)
        if (json != null) {
            runCatching {
                val item = JSONObject(json)
                // Returning from the inline runCatching exits toStation directly. Missing keys
                // read as empty strings, and only a missing name gets the fallback name.
                return PlaybackManager.Station(
                    item.optString("id"),
                    item.optString("name", "محطة المثال"),
                    item.optString("stream"),
                    item.optString("logo"),
                )
            }
        }

        // This path always has an empty id, and a blank title is replaced with the fallback name.
        return PlaybackManager.Station(
            "",
            getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "محطة المثال" },
            getStringExtra(EXTRA_STREAM).orEmpty(),
            getStringExtra(EXTRA_LOGO).orEmpty(),
        )
    }

}
