/*
 * Keeps one shared ExoPlayer and the current station for the whole process. initialize builds the
 * player on first use and returns that same player until release nulls it. play calls initialize
 * itself, so callers need no separate setup step. play replaces the single media item, prepares it
 * and requests playback, while pause and resume act only on a player that already exists. stop
 * empties the player but keeps it, and release frees it.
 */
package com.lanvinex.radios

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer

object PlaybackManager {

    const val DEFAULT_TITLE = "إذاعة دار الحديث السلفية"

    data class Station(
        val id: String = "",
        val name: String,
        val stream: String,
        val logo: String = ""
    )

    var player: ExoPlayer? = null
        private set
    private var currentStation: Station? = null

    fun initialize(context: Context): ExoPlayer {
        // Reuses the existing player, so the context passed on later calls is ignored.
        player?.let { return it }
        val exoPlayer = ExoPlayer.Builder(context.applicationContext).build()
        // Passing true lets the player handle audio focus itself.
        exoPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            true
        )
        // Network wake mode keeps the CPU and Wi-Fi awake while streaming.
        exoPlayer.setWakeMode(C.WAKE_MODE_NETWORK)
        player = exoPlayer
        return exoPlayer
    }

    val station: Station? get() = currentStation

    fun play(context: Context, station: Station) {
        val exoPlayer = initialize(context)
        currentStation = station
        // A blank name, such as "  ", falls back to DEFAULT_TITLE.
        val title = station.name.ifBlank { DEFAULT_TITLE }
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist("إذاعات دار الحديث السلفية")
            .build()
        val mediaItem = MediaItem.Builder()
            .setUri(station.stream)
            .setMediaMetadata(metadata)
            .build()
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    fun pause() {
        player?.pause()
    }

    fun resume() {
        player?.play()
    }

    fun stop() {
        player?.apply {
            stop()
            clearMediaItems()
        }
        currentStation = null
        // stop() keeps playWhenReady; it is cleared after the station, so no paused state is sent.
        player?.playWhenReady = false
    }

    fun release() {
        player?.release()
        // Nulling the field makes the next initialize or play build a fresh player.
        player = null
        currentStation = null
    }

    // Also true while buffering with playback requested.
    val isPlaying: Boolean get() = player?.isPlaying == true || player?.playWhenReady == true
}
