/*
 * Fills the layout with notices as a title and description text view pair for each notice, then
 * closes the list with a pale grey spacer. setNotices removes every child first, so each call
 * rebuilds the content from scratch. A null list means there is nothing to show yet and displays a
 * single placeholder image. An empty list is replaced by Notice.makeDefault, so the default
 * notices are drawn instead of nothing.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.util.getDimens
import kr.co.sysavan.pinkfongid.membership.util.dpToPx

internal class NoticeArea @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * This placeholder is built once and re-added on each null call. removeAllViews detaches it
     * first, so it is never added twice.
     */
    private val loadingImg: ImageView = ImageView(context)

    init {
        with(loadingImg) {
            // The height comes from a dimension resource and is truncated to whole pixels by
            // toInt.
            layoutParams = LayoutParams(MATCH_PARENT, getDimens(R.dimen.product_notice_default_img_height).toInt())
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(R.drawable.product_notice_default_img)
        }
    }

    fun setNotices(noticeList: List<Notice>?) {
        removeAllViews()

        if (noticeList == null) {
            addView(loadingImg)
        } else {
            drawNotices(noticeList.ifEmpty { Notice.makeDefault(context) })
        }
    }

    private fun drawNotices(noticeList: List<Notice>) {
        noticeList.forEach {
            addView(
                TextView(context).apply {
                    // Titles get a larger top gap (dpToPx(27)) than descriptions (dpToPx(13)), so each
                    // description sits close under its own title.
                    layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also { params ->
                        params.topMargin = dpToPx(27)
                    }

                    // Sizes are set in sp: titles are 16 and bold, and descriptions are 14.
                    textSize = 16f
                    text = it.title
                    setTextColor(ContextCompat.getColor(context, R.color.colorShuttleGrey))
                    typeface = Typeface.DEFAULT_BOLD
                    // Turning off font padding keeps the extra ascent and descent space out of the
                    // view, so the dp top margins set the visible gaps.
                    includeFontPadding = false
                }
            )
            addView(
                TextView(context).apply {
                    layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also { params ->
                        params.topMargin = dpToPx(13)
                    }

                    textSize = 14f
                    text = it.description
                    setTextColor(ContextCompat.getColor(context, R.color.colorShuttleGrey))
                    // 10dp, converted to pixels for this display, is added between lines; the
                    // multiplier of 1 leaves the normal line height unchanged.
                    setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics), 1f)
                    includeFontPadding = false
                }
            )
        }

        // Exactly one spacer follows the last notice, at a height taken from a dimension resource,
        // and none is added for the null placeholder.
        addView(
            View(context).apply {
                layoutParams = LayoutParams(
                    MATCH_PARENT,
                    getDimens(R.dimen.product_notice_dummy_view_height).toInt()
                )
                setBackgroundColor(ContextCompat.getColor(context, R.color.colorPaleGrey))
            }
        )
    }
}
