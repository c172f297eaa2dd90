package com.lantatec.yzune.xingcheng.utils

import android.content.Context

object ViewUtils {
    fun getStatusBarHeight(context: Context): Int {
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Falls back to 24 dp when the platform dimen is missing.
        return if (resId > 0) context.resources.getDimensionPixelSize(resId)
        else (24 * context.resources.displayMetrics.density).toInt()
    }
}
