package kr.co.sysavan.movieplayer

import android.media.MediaPlayer

/**
 * One android.media.MediaPlayer and its preparation state. A play asked for before the player is
 * prepared is kept as autoplay and done when preparation completes.
 */
class MoviePlayer {
    /** Playback state as native code reads it: positions and duration in milliseconds. */
    class PlayInfo(val playing: Boolean, val position: Int, val duration: Int)

    val mediaPlayer = MediaPlayer()
    var prepared = false
    var autoplay = false

    fun getPlayInfo(): PlayInfo = if (prepared) {
        PlayInfo(mediaPlayer.isPlaying, mediaPlayer.currentPosition, mediaPlayer.duration)
    } else {
        PlayInfo(false, 0, 0)
    }

    fun play() {
        if (prepared) mediaPlayer.start() else autoplay = true
    }

    fun pause() {
        autoplay = false
        if (prepared && mediaPlayer.isPlaying) mediaPlayer.pause()
    }

    fun seek(position: Int) {
        if (prepared) mediaPlayer.seekTo(position)
    }

    fun release() {
        prepared = false
        mediaPlayer.release()
    }
}
