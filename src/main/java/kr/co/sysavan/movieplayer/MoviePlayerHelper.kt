package kr.co.sysavan.movieplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

/**
 * Opens a MediaItem on a MoviePlayer, draws it on the given SurfaceView and reports the player's
 * events to its Listener on the main thread. Call it on the main thread.
 */
class MoviePlayerHelper(private val context: Context) {

    interface Listener {
        fun onPlayingComplete(helper: MoviePlayerHelper, item: MediaItem, info: MoviePlayer.PlayInfo)
        fun onPlayingError(helper: MoviePlayerHelper, item: MediaItem, info: MoviePlayer.PlayInfo, position: Int, duration: Int)
        /** Sent every INFO_INTERVAL_MS while the movie plays. */
        fun onPlayingInfo(helper: MoviePlayerHelper, item: MediaItem, info: MoviePlayer.PlayInfo)
        /** autoplay tells whether playback started by itself (a play asked for while loading, or a resume). */
        fun onPrepareComplete(helper: MoviePlayerHelper, item: MediaItem, info: MoviePlayer.PlayInfo, autoplay: Boolean)
        /** The encoded image bytes that come with the movie (the image entry of an NPK file). */
        fun onScreenShotReceived(helper: MoviePlayerHelper, item: MediaItem, fileData: ByteArray)
        fun onVideoSizeInfo(helper: MoviePlayerHelper, item: MediaItem, videoWidth: Int, videoHeight: Int)
    }

    /**
     * What to play: a streamed http(s) URL, an APK asset path, or a movie inside an NPK file. An NPK
     * file is read as a zip archive that holds the movie entry and an image entry, by name.
     */
    class MediaItem private constructor(val kind: Kind, val path: String, val npk: File?, val imgName: String?) {
        enum class Kind { URL, ASSET, NPK }

        companion object {
            @JvmStatic
            fun fromUrl(url: String) = MediaItem(Kind.URL, url, null, null)

            @JvmStatic
            fun fromAsset(assetPath: String) = MediaItem(Kind.ASSET, assetPath, null, null)

            @JvmStatic
            fun fromNpk(npk: File, movieName: String, imgName: String) = MediaItem(Kind.NPK, movieName, npk, imgName)
        }
    }

    companion object {
        const val TAG = "MoviePlayerHelper"
        const val INFO_INTERVAL_MS = 500L
    }

    private val mHandler = Handler(Looper.getMainLooper())
    private var mListener: Listener? = null
    private var mSurfaceView: SurfaceView? = null
    private var mPlayer: MoviePlayer? = null
    private var mItem: MediaItem? = null
    private var mNpkMovie: File? = null
    /** Set by onPause, which releases the player; onResume reopens the item here. */
    private var mPausedPosition = -1
    private var mPausedPlaying = false

    /** The holder of the current view while its surface exists. */
    private var mSurfaceHolder: SurfaceHolder? = null

    private val mSurfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            mSurfaceHolder = holder
            mPlayer?.mediaPlayer?.setDisplay(holder)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            mSurfaceHolder = null
            mPlayer?.mediaPlayer?.setDisplay(null)
        }
    }

    private val mInfoTicker = object : Runnable {
        override fun run() {
            val player = mPlayer ?: return
            val item = mItem ?: return
            val info = player.getPlayInfo()
            if (info.playing) {
                mListener?.onPlayingInfo(this@MoviePlayerHelper, item, info)
                mHandler.postDelayed(this, INFO_INTERVAL_MS)
            }
        }
    }

    fun setListener(listener: Listener) {
        mListener = listener
    }

    /** Draws on the view's surface from now on; null detaches the current one. */
    fun setSurfaceView(surfaceView: SurfaceView?) {
        mSurfaceView?.holder?.removeCallback(mSurfaceCallback)
        mSurfaceView = surfaceView
        mSurfaceHolder = null
        mPlayer?.mediaPlayer?.setDisplay(null)
        surfaceView?.holder?.addCallback(mSurfaceCallback)
    }

    fun open(item: MediaItem, startPosition: Int) {
        open(item, startPosition, false)
    }

    private fun open(item: MediaItem, startPosition: Int, autoplay: Boolean) {
        closePlayer()
        mPausedPosition = -1
        mItem = item
        val player = MoviePlayer()
        player.autoplay = autoplay
        mPlayer = player
        val mp = player.mediaPlayer
        mp.setOnPreparedListener {
            player.prepared = true
            if (startPosition > 0) mp.seekTo(startPosition)
            val play = player.autoplay
            if (play) mp.start()
            // a seek is still under way here, so the start position stands for the current one
            val info = player.getPlayInfo()
            val position = if (startPosition > 0) startPosition else info.position
            mListener?.onPrepareComplete(this, item, MoviePlayer.PlayInfo(info.playing, position, info.duration), play)
            if (play) mInfoTicker.run()
        }
        mp.setOnCompletionListener {
            mHandler.removeCallbacks(mInfoTicker)
            mListener?.onPlayingComplete(this, item, player.getPlayInfo())
        }
        mp.setOnErrorListener { _, _, _ ->
            notifyError(player, item)
            true
        }
        mp.setOnVideoSizeChangedListener { _, width, height ->
            mListener?.onVideoSizeInfo(this, item, width, height)
        }
        try {
            when (item.kind) {
                MediaItem.Kind.URL -> mp.setDataSource(item.path)
                MediaItem.Kind.ASSET -> context.assets.openFd(item.path).use {
                    mp.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
                MediaItem.Kind.NPK -> {
                    val movie = extractNpk(item)
                    mp.setDataSource(movie.absolutePath)
                }
            }
            mSurfaceHolder?.let { mp.setDisplay(it) }
            mp.prepareAsync()
        } catch (e: Exception) {
            Log.e(TAG, "cannot open " + item.path, e)
            notifyError(player, item)
        }
    }

    /** Copies the NPK's movie entry to a cache file the player can open and hands over its image. */
    private fun extractNpk(item: MediaItem): File {
        val movie = File(File(context.cacheDir, "movieplayer"), File(item.path).name)
        movie.parentFile!!.mkdirs()
        mNpkMovie = movie
        var image: ByteArray? = null
        ZipFile(item.npk).use { zip ->
            val entry = zip.getEntry(item.path) ?: throw java.io.FileNotFoundException(item.path)
            zip.getInputStream(entry).use { input -> FileOutputStream(movie).use { input.copyTo(it) } }
            val imgEntry = zip.getEntry(item.imgName)
            if (imgEntry != null) image = zip.getInputStream(imgEntry).use { it.readBytes() }
        }
        image?.let { mListener?.onScreenShotReceived(this, item, it) }
        return movie
    }

    private fun notifyError(player: MoviePlayer, item: MediaItem) {
        mHandler.removeCallbacks(mInfoTicker)
        val info = player.getPlayInfo()
        mListener?.onPlayingError(this, item, info, info.position, info.duration)
    }

    fun play() {
        val player = mPlayer ?: return
        player.play()
        if (player.prepared) {
            mHandler.removeCallbacks(mInfoTicker)
            mInfoTicker.run()
        }
    }

    fun pause() {
        mPlayer?.pause()
        mHandler.removeCallbacks(mInfoTicker)
    }

    fun seek(position: Int) {
        mPlayer?.seek(position)
    }

    /** Releases the player and remembers where it was, for onResume. */
    fun onPause() {
        val player = mPlayer ?: return
        val info = player.getPlayInfo()
        val playing = info.playing || player.autoplay
        closePlayer()
        mPausedPosition = info.position
        mPausedPlaying = playing
    }

    /** Reopens the item paused by onPause at its position, playing again if it played. */
    fun onResume() {
        val item = mItem
        if (item != null && mPausedPosition >= 0) {
            open(item, mPausedPosition, mPausedPlaying)
        }
    }

    fun release() {
        closePlayer()
        mItem = null
        mPausedPosition = -1
        setSurfaceView(null)
        mNpkMovie?.delete()
        mNpkMovie = null
    }

    private fun closePlayer() {
        mHandler.removeCallbacks(mInfoTicker)
        mPlayer?.release()
        mPlayer = null
    }
}
