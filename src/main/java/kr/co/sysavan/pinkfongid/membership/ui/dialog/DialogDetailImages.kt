/*
 * Shows a list of image URLs as a swipeable slider in a dialog sized to most of the screen, with
 * one dot indicator per image. The secondary constructor serializes the list to JSON into the
 * arguments; the lazy imageUrls reads it back and feeds the inner adapter, which loads each image
 * with Glide. Page events drive both the dots and the auto-advance timer: selecting a page
 * repaints the dots, dragging cancels the pending step, and reaching idle posts a new one. The
 * adapter is attached in onResume, after the views bound in onCreateView exist.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.ui.view.increaseTouchScale
import kr.co.sysavan.pinkfongid.membership.util.dpToPx

/**
 * Full-screen image slider that auto-advances every SCROLL_MILLIS and wraps from the last page back
 * to the first. The fragment itself is the Runnable posted on its root view, so one
 * removeCallbacks(this) cancels any pending step. The images travel in the arguments, so the
 * fragment manager can recreate the dialog through the no-argument constructor after a rotation or
 * a process restart.
 */
internal class DialogDetailImages() : DialogFragment(), Runnable {

    constructor(imageUrls: List<ImageUrl>) : this() {
        // Gson stores the whole list as one JSON string. Reading it back needs a TypeToken,
        // because the element type of List<ImageUrl> is erased at runtime.
        arguments = Bundle().apply { putString(IMAGE_URLS, Gson().toJson(imageUrls)) }
    }

    companion object {
        private const val SCROLL_MILLIS = 5000L

        private const val IMAGE_URLS = "image_urls"
    }

    private val imageUrls: List<ImageUrl> by lazy {
        // The first read happens in onViewCreated. requireArguments throws IllegalStateException
        // if no arguments were ever set on this instance.
        Gson().fromJson<List<ImageUrl>>(requireArguments().getString(IMAGE_URLS), object : TypeToken<List<ImageUrl>>() {}.type)
    }

    private lateinit var viewPager: ViewPager2

    private lateinit var indicatorArea: LinearLayout

    private lateinit var closeBtn: ImageView

    /**
     * Lazy, so every onResume re-attaches the same adapter instance.
     */
    private val imageSliderAdapter: ImageSliderAdapter by lazy { ImageSliderAdapter(imageUrls) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The back key and outside taps can't close the dialog, so the close button's dismiss
            // is the only way out.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            // FLAG_NOT_FOCUSABLE keeps this window from taking input focus.
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.dialog_detail_images, container, false)
        viewPager = rootView.findViewById(R.id.view_pager)
        indicatorArea = rootView.findViewById(R.id.indicator_area)
        closeBtn = rootView.findViewById(R.id.close_btn)
        closeBtn.increaseTouchScale(20)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeBtn.setOnClickListener { dismiss() }
        // Adds one dot per image in page order, so a child index equals a page position in
        // updateIndicator. Every dot starts with the "on" drawable until the first onPageSelected
        // repaints the row.
        imageUrls.forEach { _ ->
            indicatorArea.addView(createIndicator())
        }
        viewPager.apply {
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    updateIndicator(position)
                }

                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                    when(state) {
                        ViewPager2.SCROLL_STATE_DRAGGING -> {
                            stopAutoScrolling()
                        }
                        // Page moves made by run() also settle into IDLE. That is what posts the
                        // next step, since run() never reposts itself.
                        ViewPager2.SCROLL_STATE_IDLE -> {
                            runAutoScrolling()
                        }
                        else ->{
                        }
                    }
                }
            })
        }

        // Starts the first countdown. view is already set here, because onViewCreated runs after
        // onCreateView returns the root.
        runAutoScrolling()
    }

    private fun runAutoScrolling() {
        // Removing first keeps at most one step pending, so repeated IDLE callbacks don't stack
        // timers. After the view is destroyed, view is null and both calls do nothing.
        view?.removeCallbacks(this)
        view?.postDelayed(this, SCROLL_MILLIS)
    }

    private fun stopAutoScrolling() {
        view?.removeCallbacks(this)
    }

    override fun run() {
        viewPager.adapter?.let {
            val size = it.itemCount
            // With no images nothing is posted again, so auto-advancing stops.
            if ( size == 0 )
                return
            // For example, with 4 images on page 3, (3 + 1) % 4 = 0, so the slider wraps to the
            // first page.
            viewPager.currentItem = (viewPager.currentItem + 1) % size
        }
    }

    override fun onResume() {
        super.onResume()
        initDialog()

        viewPager.adapter = imageSliderAdapter
    }

    private fun initDialog() {
        val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        val display = windowManager?.defaultDisplay
        val point = Point()
        display?.getSize(point)

        val params = dialog?.window?.attributes

        // For example, a 1080 x 1920 size gives 1008 x 1781 after truncating toInt.
        params?.width = (point.x * 0.934).toInt()
        params?.height = (point.y * 0.928).toInt()

        dialog?.window?.attributes = params

        // Replaces the dialog's default background with a transparent one, so only the inflated
        // layout shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun updateIndicator(currentPosition: Int) {
        indicatorArea.children.forEachIndexed { index, view ->
            (view as? ImageView)?.run {
                val resourceId = if (index == currentPosition) R.drawable.detail_image_indicator_on
                else R.drawable.detail_image_indicator_off

                setImageResource(resourceId)
            }
        }
    }

    private fun createIndicator(): ImageView {
        return ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = dpToPx(6)
                marginEnd = dpToPx(6)
            }
            setImageResource(R.drawable.detail_image_indicator_on)
        }
    }

    private class ImageSliderAdapter(
        private val imageUrls: List<ImageUrl>
    ) : RecyclerView.Adapter<ImageSliderAdapter.ViewHolder>() {
        class ViewHolder(
            private val view: View
        ) : RecyclerView.ViewHolder(view) {
            /**
             * Center-crops, then rounds the corners by 6 (converted with dpToPx) at load time.
             */
            private val radiusOption = RequestOptions().transform(CenterCrop(), RoundedCorners(view.dpToPx(6)))
            /**
             * Glide.with(view) ties the requests to the lifecycle of the view's host.
             */
            private val glide = Glide.with(view)

            fun bind(url: ImageUrl) {
                if (view is ImageView) {
                    // Loads the medium URL. The view is the ImageView built in onCreateViewHolder,
                    // so the check passes for holders made there.
                    glide.load(url.medium).apply(radiusOption).into(view)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Glide's CenterCrop already sizes the bitmap to the view, so CENTER draws it
                // without further scaling.
                scaleType = ImageView.ScaleType.CENTER
            }
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(imageUrls[position])
        }

        override fun getItemCount() = imageUrls.size
    }
}
