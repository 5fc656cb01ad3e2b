package kr.co.sysavan.pinkfongid.membership.util

import android.content.Context
import androidx.annotation.StringRes

/**
 * Plain-function form of Context.getString for callers passing the context as an argument.
 */
fun getString(context: Context, @StringRes resId: Int): String = context.getString(resId)
