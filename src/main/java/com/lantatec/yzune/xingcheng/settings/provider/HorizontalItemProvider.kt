/*
 * Builds the row for HorizontalItem entries in code and registers it as view type 1. The row is a
 * horizontal LinearLayout with a title that takes the leftover width and a small arrow image at
 * the end. Every size is a dp value multiplied by the screen density; for example, 56dp at density
 * 3 gives a 168px minimum height. convert sets the title and passes the item's groupPosition and
 * the density to applyCardBackground.
 */
package com.lantatec.yzune.xingcheng.settings.provider

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lantatec.yzune.xingcheng.settings.items.BaseSettingItem
import com.lantatec.yzune.xingcheng.settings.items.HorizontalItem
import com.lantatec.yzune.xingcheng.utils.GoldjucXStyle

class HorizontalItemProvider : BaseItemProvider<BaseSettingItem>() {

    override val itemViewType: Int
        get() = 1

    override val layoutId: Int
        get() = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val density = parent.resources.displayMetrics.density
        val view = LinearLayout(parent.context).apply {
            id = com.lantatec.yzune.xingcheng.R.id.anko_layout
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = (56 * density).toInt()
            setPadding(
                (16 * density).toInt(),
                (14 * density).toInt(),
                (16 * density).toInt(),
                (14 * density).toInt()
            )

            addView(TextView(context).apply {
                id = com.lantatec.yzune.xingcheng.R.id.anko_text_view
                textSize = 17f
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(Color.BLACK)
                typeface = Typeface.create(null, Typeface.NORMAL, false)
                setLines(1)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            addView(ImageView(context).apply {
                id = com.lantatec.yzune.xingcheng.R.id.anko_tv_value
                GoldjucXStyle.applyArrowStyle(this)
                // 40% 透明度的黑色
                setColorFilter(0x66000000)
            }, LinearLayout.LayoutParams((10 * density).toInt(), (16 * density).toInt()).apply {
                marginStart = (8 * density).toInt()
            })

            // Setting layoutParams on the root makes the row fill the list's width while its
            // height wraps its content.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return BaseViewHolder(view)
    }

    override fun convert(helper: BaseViewHolder, data: BaseSettingItem) {
        val d = helper.itemView.resources.displayMetrics.density
        // The cast throws a ClassCastException if any other item type is bound to view type 1.
        helper.setText(com.lantatec.yzune.xingcheng.R.id.anko_text_view, (data as HorizontalItem).title)
        helper.itemView.applyCardBackground(data.groupPosition, d)
    }
}
