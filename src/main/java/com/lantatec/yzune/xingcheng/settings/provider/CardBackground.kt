package com.lantatec.yzune.xingcheng.settings.provider

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View

/**
 * groupPosition: 0 first row of a card (top corners round), 1 middle (square), 2 last (bottom
 * corners round), 3 the only row (all corners round).
 */
fun View.applyCardBackground(groupPosition: Int, density: Float) {
    val r = 20 * density
    val top = if (groupPosition == 0 || groupPosition == 3) r else 0f
    val bottom = if (groupPosition == 2 || groupPosition == 3) r else 0f
    background = GradientDrawable().apply {
        setColor(Color.WHITE)
        cornerRadii = floatArrayOf(top, top, top, top, bottom, bottom, bottom, bottom)
    }
}
