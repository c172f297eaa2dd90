/*
 * Supplies shared styling: section titles always use gray, and the arrow image is a black rounded
 * rectangle whose corner size follows screen density.
 */
package com.lantatec.yzune.xingcheng.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView

object GoldjucXStyle {
    fun sectionTitleColor(context: Context): Int = Color.GRAY

    /** The arrow is a placeholder: a small filled rounded rectangle. */
    fun applyArrowStyle(imageView: ImageView) {
        imageView.setImageDrawable(GradientDrawable().apply {
            setColor(Color.BLACK)
            // Two dp converted to pixels, e.g. 6 px at density 3.
            cornerRadius = 2 * imageView.resources.displayMetrics.density
        })
    }
}
