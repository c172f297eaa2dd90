/*
 * Builds the header row for category entries in code instead of from a layout resource, which is
 * why layoutId is 0. The view is a vertical LinearLayout that holds a spacer, sized to the status
 * bar height plus 4dp, followed by a single-line title. convert fills in the title and hides the
 * spacer unless the item asks for a top margin. The ids set at creation therefore have to match
 * the ids that convert looks up.
 */
package com.lantatec.yzune.xingcheng.settings.provider

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lantatec.yzune.xingcheng.settings.items.BaseSettingItem
import com.lantatec.yzune.xingcheng.settings.items.CategoryItem
import com.lantatec.yzune.xingcheng.utils.GoldjucXStyle
import com.lantatec.yzune.xingcheng.utils.ViewUtils

class CategoryItemProvider : BaseItemProvider<BaseSettingItem>() {

    override val itemViewType: Int
        get() = 0

    override val layoutId: Int
        get() = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LinearLayout(parent.context).apply {
            id = com.lantatec.yzune.xingcheng.R.id.anko_layout
            orientation = LinearLayout.VERTICAL
            val marginView = View(context).apply {
                id = com.lantatec.yzune.xingcheng.R.id.anko_view
            }
            // 顶部留白：状态栏高度 + 4dp
            addView(
                marginView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewUtils.getStatusBarHeight(context) + (4 * resources.displayMetrics.density).toInt()
                )
            )
            val titleView = TextView(context).apply {
                id = com.lantatec.yzune.xingcheng.R.id.anko_text_view
                textSize = 13f
                setLines(1)
                setTextColor(GoldjucXStyle.sectionTitleColor(context))
                gravity = Gravity.CENTER_VERTICAL
                typeface = Typeface.create(null, Typeface.NORMAL, false)
                // The 12dp left inset lines up the title, and the 10dp bottom padding separates it
                // from the rows that follow.
                setPadding(
                    (12 * resources.displayMetrics.density).toInt(),
                    0,
                    0,
                    (10 * resources.displayMetrics.density).toInt()
                )
            }
            addView(titleView)
        }
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return BaseViewHolder(view)
    }

    override fun convert(helper: BaseViewHolder, data: BaseSettingItem) {
        // This cast throws if any item other than a CategoryItem is routed to view type 0.
        data as CategoryItem
        helper.setText(com.lantatec.yzune.xingcheng.R.id.anko_text_view, data.name)
        // setGone removes the spacer from the layout entirely, so a header without a top margin
        // starts right at its title.
        helper.setGone(com.lantatec.yzune.xingcheng.R.id.anko_view, !data.hasMarginTop)
    }
}
