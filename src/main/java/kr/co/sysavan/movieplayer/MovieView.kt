package kr.co.sysavan.movieplayer

import android.content.Context
import android.graphics.Rect
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

/**
 * Holds the SurfaceView the video is drawn on and lays it out for the video size and the view
 * mode native code chose: MODE_FIT (0) shows the whole video centred, MODE_FILL (1) covers the
 * view and crops the overflow, MODE_STRETCH (2) fills the view ignoring the aspect ratio.
 */
class MovieView(context: Context) : ViewGroup(context) {
    companion object {
        const val MODE_FIT = 0
        const val MODE_FILL = 1
        const val MODE_STRETCH = 2

        /** The surface rect for a width x height view; an unknown video size fills the view. */
        @JvmStatic
        fun videoRect(mode: Int, width: Int, height: Int, videoWidth: Int, videoHeight: Int): Rect {
            if (mode == MODE_STRETCH || videoWidth <= 0 || videoHeight <= 0) {
                return Rect(0, 0, width, height)
            }
            val scaleX = width.toFloat() / videoWidth
            val scaleY = height.toFloat() / videoHeight
            val scale = if (mode == MODE_FILL) Math.max(scaleX, scaleY) else Math.min(scaleX, scaleY)
            val w = (videoWidth * scale).toInt()
            val h = (videoHeight * scale).toInt()
            val left = (width - w) / 2
            val top = (height - h) / 2
            return Rect(left, top, left + w, top + h)
        }
    }

    private val mSurfaceView = SurfaceView(context)
    private var mViewMode = MODE_FIT
    private var mVideoWidth = 0
    private var mVideoHeight = 0

    init {
        addView(mSurfaceView)
    }

    fun getSurfaceView(): SurfaceView? = mSurfaceView

    fun setViewMode(mode: Int) {
        mViewMode = mode
        requestLayout()
    }

    fun setVideoSize(videoWidth: Int, videoHeight: Int) {
        mVideoWidth = videoWidth
        mVideoHeight = videoHeight
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.getDefaultSize(0, widthMeasureSpec)
        val height = View.getDefaultSize(0, heightMeasureSpec)
        setMeasuredDimension(width, height)
        val rect = videoRect(mViewMode, width, height, mVideoWidth, mVideoHeight)
        mSurfaceView.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val rect = videoRect(mViewMode, r - l, b - t, mVideoWidth, mVideoHeight)
        mSurfaceView.layout(rect.left, rect.top, rect.right, rect.bottom)
    }
}
