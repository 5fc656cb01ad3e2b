/*
 * Static bridge that lets native game code drive a video player shown inside a host ViewGroup.
 * Most entry points post their work to the main-thread handler, so calls from any thread touch the
 * views and the MoviePlayerHelper in the order they were posted. relayOnPause, relayOnResume and
 * the two plain setters run on the caller's thread instead. startMoviePlayer must run first: it
 * builds the MovieView and the helper that loadMovie, loadMovieNPK, play, pause and seek rely on,
 * and until then those calls do nothing. Player events go back to native code through the
 * CommonGLQueueMessage, and endMoviePlayer releases the helper and clears the shared view state.
 */
package kr.co.sysavan.anicommon

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import java.io.File
import java.lang.ref.WeakReference
import kr.co.sysavan.movieplayer.MoviePlayer
import kr.co.sysavan.movieplayer.MoviePlayerHelper
import kr.co.sysavan.movieplayer.MovieView
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import org.cocos2dx.lib.Cocos2dxGLSurfaceView

object MoviePlayerProxy {
    /**
     * Handler bound to the main looper; every block posted below runs on the UI thread, one at a
     * time, in post order.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Held weakly so this process-wide object does not keep the host layout alive; it starts
     * empty, so nothing is shown until setPlaceHolder is called.
     */
    private var mPlaceHolder = WeakReference<ViewGroup>(null)
    /**
     * The view currently inside the placeholder; its surface is the helper's render target.
     */
    private var mVideoView: MovieView? = null
    /**
     * Non-null only from a startMoviePlayer that found a live placeholder until endMoviePlayer;
     * the posted commands check it and return early when it is null.
     */
    private var mMoviePlayerHelper: MoviePlayerHelper? = null
    /**
     * Last requested view mode, kept so that a freshly built MovieView in startMoviePlayer or
     * relayOnResume gets the same mode.
     */
    private var mViewMode: Int = 0
    /**
     * Route for player events back to the game thread; while it is null, every event except the
     * video size is dropped.
     */
    private var mQueueMessage: CommonGLQueueMessage? = null

    /**
     * 무비 플레이어를 종료한다.
     */
    @JvmStatic
    fun endMoviePlayer() {
        mHandler.post {
            val moviePlayerHelper = mMoviePlayerHelper
            if (null != moviePlayerHelper) {
                // Undoes the translucent format set by startMoviePlayer and relayOnResume before
                // the player is torn down.
                Cocos2dxGLSurfaceView.setFormatOpaque()

                moviePlayerHelper.release()

                // If the referent is gone, the views are simply not removed.
                val placeHolder = mPlaceHolder.get()
                if (null != placeHolder) {
                    placeHolder.removeAllViews()
                }
            }

            // Cleared even when no helper existed, so a later start always begins from empty
            // state.
            mMoviePlayerHelper = null
            mVideoView = null
        }
    }

    /**
     * 지정된 URL/경로의 비디오 파일을 읽어들인다.
     * @param path
     */
    @JvmStatic
    fun loadMovie(path: String) {
        mHandler.post(object : Runnable {
            override fun run() {
                if (null == mMoviePlayerHelper) {
                    return
                }

                val mediaItem = if (path.startsWith("http://") || path.startsWith("https://")) {
                    MoviePlayerHelper.MediaItem.fromUrl(path)
                } else {
                    var assetPath = path
                    // The prefix is stripped so the name is relative to the asset root, e.g.
                    // "assets/movie/op.mp4" becomes "movie/op.mp4"; 7 is the length of "assets/".
                    if (assetPath.startsWith("assets/")) {
                        assetPath = assetPath.substring(7)
                    }
                    MoviePlayerHelper.MediaItem.fromAsset(assetPath)
                }

                mMoviePlayerHelper!!.open(mediaItem, 0)
            }
        })
    }

    /**
     * 지정된 NPK 파일에서 비디오 파일을 읽어들인다.
     * @param npkPath
     * @param movieName
     * @param imgName
     */
    @JvmStatic
    fun loadMovieNPK(npkPath: String, movieName: String, imgName: String) {
        mHandler.post(object : Runnable {
            override fun run() {
                if (null == mMoviePlayerHelper) {
                    return
                }

                // The item is built from the archive file, the movie entry name and the image
                // name; the file is not checked for existence here.
                val mediaItem = MoviePlayerHelper.MediaItem.fromNpk(File(npkPath), movieName, imgName)
                mMoviePlayerHelper!!.open(mediaItem, 0)
            }
        })
    }

    /**
     * 비디오 재생을 일시정지/중단한다.
     */
    @JvmStatic
    fun pause() {
        mHandler.post {
            val moviePlayerHelper = mMoviePlayerHelper
            if (null != moviePlayerHelper) {
                moviePlayerHelper.pause()
            }
        }
    }

    /**
     * 비디오 재생을 시작한다.
     */
    @JvmStatic
    fun play() {
        mHandler.post {
            val moviePlayerHelper = mMoviePlayerHelper
            if (null != moviePlayerHelper) {
                moviePlayerHelper.play()
            }
        }
    }

    /**
     * Activity#onPause 함수가 호출되었을 때 처리를 지원한다.
     */
    @JvmStatic
    fun relayOnPause() {
        // Runs synchronously on the calling thread rather than through mHandler, so it acts on the
        // helper as it stands when the call is made.
        if (null != mMoviePlayerHelper) {
            mMoviePlayerHelper!!.onPause()
        }
    }

    /**
     * Activity#onResume 함수가 호출되었을 때 처리를 지원한다.
     */
    @JvmStatic
    fun relayOnResume() {
        if (null != mMoviePlayerHelper) {
            Cocos2dxGLSurfaceView.setFormatTranslucent()
            // The helper is detached from the old surface first, so it never points at the view
            // that is about to be removed.
            mMoviePlayerHelper!!.setSurfaceView(null)

            // If the placeholder has been collected, mVideoView keeps its previous view, and that
            // view's surface is reattached below.
            val placeHolder = mPlaceHolder.get()
            if (null != placeHolder) {
                placeHolder.removeAllViews()

                mVideoView = MovieView(placeHolder.context)
                placeHolder.addView(mVideoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }

            mMoviePlayerHelper!!.setSurfaceView(if (null != mVideoView) mVideoView!!.getSurfaceView() else null)
            if (null != mVideoView) {
                mVideoView!!.setViewMode(mViewMode)
            }

            // Called last, after the new surface and the view mode are already in place.
            mMoviePlayerHelper!!.onResume()
        }
    }

    /**
     * 비디오 재생 위치를 설정한다.
     * @param position
     */
    @JvmStatic
    fun seek(position: Int) {
        mHandler.post(object : Runnable {
            override fun run() {
                if (null == mMoviePlayerHelper) {
                    return
                }

                // The position is passed to the helper unchanged.
                mMoviePlayerHelper!!.seek(position)
            }
        })
    }

    /**
     * 비디오 화면을 설정할 ViewGroup을 지정한다.
     * @param holder
     */
    @JvmStatic
    fun setPlaceHolder(holder: ViewGroup?) {
        // Each call replaces the reference; passing null makes later start and resume calls skip
        // all view work.
        mPlaceHolder = WeakReference<ViewGroup>(holder)
    }

    /**
     * 비디오 재생 상태가 변경되었을 때 호출할 Game Thread 콜백 함수를 지정한다.
     * @param message
     */
    @JvmStatic
    fun setQueueMessage(message: CommonGLQueueMessage?) {
        // The field is read each time a player event fires, so replacing it also redirects events
        // from a helper that is already running.
        mQueueMessage = message
    }

    /**
     * 비디오 화면 비율을 설정한다.
     * @param mode
     */
    @JvmStatic
    fun setViewMode(mode: Int) {
        // Stored at once on the caller's thread, while the posted block reads the field only when
        // it runs; after two quick calls, both blocks apply the later mode.
        mViewMode = mode
        mHandler.post {
            val videoView = mVideoView
            if (null != videoView) {
                videoView.setViewMode(mViewMode)
            }
        }
    }

    /**
     * 무비 플레이어를 실행한다.
     */
    @JvmStatic
    fun startMoviePlayer() {
        // If the placeholder is gone, only the surface format changes and no helper is created, so
        // later load and play calls stay no-ops.
        mHandler.post {
            Cocos2dxGLSurfaceView.setFormatTranslucent()

            val placeHolder = mPlaceHolder.get()
            if (null != placeHolder) {
                // Clears whatever the holder contains, including a view left by an earlier start.
                placeHolder.removeAllViews()

                mVideoView = MovieView(placeHolder.context)
                placeHolder.addView(mVideoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                if (null != mVideoView) {
                    mVideoView!!.setViewMode(mViewMode)
                }

                // A second start releases the previous helper before replacing it.
                mMoviePlayerHelper?.release()
                mMoviePlayerHelper = MoviePlayerHelper(placeHolder.context)
                if (null != mMoviePlayerHelper) {
                    mMoviePlayerHelper!!.setSurfaceView(if (null != mVideoView) mVideoView!!.getSurfaceView() else null)

                    // 재생 상태 변경 이벤트를 Game Thread로 전달한다.
                    mMoviePlayerHelper!!.setListener(object : MoviePlayerHelper.Listener {
                        // Each callback only queues its native notification, so the native call
                        // happens wherever CommonGLQueueMessage runs it, not on the player's
                        // callback thread.
                        override fun onPlayingComplete(helper: MoviePlayerHelper, item: MoviePlayerHelper.MediaItem, info: MoviePlayer.PlayInfo) {
                            if (null != mQueueMessage) {
                                mQueueMessage!!.run(Runnable { nativeNotifyOnMoviePlayerComplete() })
                            }
                        }

                        override fun onPlayingError(helper: MoviePlayerHelper, item: MoviePlayerHelper.MediaItem, info: MoviePlayer.PlayInfo,
                                                    position: Int, duration: Int) {
                            if (null != mQueueMessage) {
                                mQueueMessage!!.run(Runnable { nativeNotifyOnMoviePlayerError() })
                            }
                        }

                        override fun onPlayingInfo(helper: MoviePlayerHelper, item: MoviePlayerHelper.MediaItem, info: MoviePlayer.PlayInfo) {
                            if (null != mQueueMessage) {
                                // The lambda captures info itself, so playing, position and
                                // duration are read when the queued Runnable runs, not when the
                                // callback fires.
                                mQueueMessage!!.run(Runnable { nativeNotifyOnPlayingInfo(info.playing, info.position, info.duration) })
                            }
                        }

                        override fun onPrepareComplete(helper: MoviePlayerHelper, item: MoviePlayerHelper.MediaItem, info: MoviePlayer.PlayInfo, autoplay: Boolean) {
                            if (null != mQueueMessage) {
                                // autoplay is fixed when the callback fires, but position and
                                // duration are read from info only when the Runnable runs.
                                mQueueMessage!!.run(Runnable { nativeNotifyOnPrepareComplete(autoplay, info.position, info.duration) })
                            }
                        }

                        override fun onScreenShotReceived(helper: MoviePlayerHelper, item: MoviePlayerHelper.MediaItem, fileData: ByteArray) {
                            if (null != mQueueMessage) {
                                mQueueMessage!!.run(Runnable { nativeNotifyOnScreenShotReceived(fileData) })
                            }
                        }

                        override fun onVideoSizeInfo(helper: MoviePlayerHelper, item: MoviePlayerHelper.MediaItem, videoWidth: Int, videoHeight: Int) {
                            // The video size goes straight to the view on the callback's thread
                            // and is not sent to native code.
                            if (null != mVideoView) {
                                mVideoView!!.setVideoSize(videoWidth, videoHeight)
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * 무비 재생 완료를 알려주는 Thread 콜백 함수.
     */
    external fun nativeNotifyOnMoviePlayerComplete()

    /**
     * 무비 재생 중 에러가 발생했을때 알려주는 Thread 콜백 함수.
     */
    external fun nativeNotifyOnMoviePlayerError()

    /**
     * 재생 진행 정보를 알려주는 Thread 콜백 함수.
     * @param playing
     * @param position
     * @param duration
     */
    external fun nativeNotifyOnPlayingInfo(playing: Boolean, position: Int, duration: Int)

    /**
     * 무비 로딩이 완료되었다는 사실을 알려주는 Thread 콜백 함수.
     * @param autoPlay
     * @param position
     * @param duration
     */
    external fun nativeNotifyOnPrepareComplete(autoPlay: Boolean, position: Int, duration: Int)

    /**
     * 스크린샷이 전달되었음을 알려주는 Thread 콜백 함수.
     * @param fileData
     */
    external fun nativeNotifyOnScreenShotReceived(fileData: ByteArray)
}
