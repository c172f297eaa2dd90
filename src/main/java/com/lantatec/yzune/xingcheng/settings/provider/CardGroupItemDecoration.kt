/*
 * Draws a filled rounded card behind each run of consecutive non-category rows in a list backed by
 * a BaseQuickAdapter. onDraw walks the adapter items once. It records the first and last position
 * of the current run and hands the run to drawCard whenever a CategoryItem ends it, and once more
 * after the loop for the final run. drawCard spans the card from the first row's top to the last
 * row's bottom, or to the list's bottom edge when the run ends near the end of the adapter. The
 * paint and the rectangle are created once and reused on every draw.
 */
package com.lantatec.yzune.xingcheng.settings.provider

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lantatec.yzune.xingcheng.settings.items.BaseSettingItem
import com.lantatec.yzune.xingcheng.settings.items.CategoryItem

/**
 * 分组卡片 ItemDecoration
 *
 * 以 CategoryItem 为分组标题，在每个分组的 item 背后绘制一个连续的圆角卡片。
 */
class CardGroupItemDecoration(
    private val cardColor: Int = Color.WHITE,
    private val cornerRadius: Float = 60f
) : RecyclerView.ItemDecoration() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = cardColor
        style = Paint.Style.FILL
    }
    private val cardRect = RectF()

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter as? BaseQuickAdapter<*, *> ?: return
        val itemCount = adapter.itemCount
        if (itemCount == 0) return

        // 找出每个分组的 item 位置范围
        // 分组定义：以 CategoryItem 为标题，后续连续的非 CategoryItem item 属于该分组
        var groupStart = -1
        var groupEnd = -1

        for (i in 0 until itemCount) {
            val item = adapter.getItem(i) as? BaseSettingItem ?: continue
            if (item is CategoryItem) {
                // 遇到新的 CategoryItem，绘制上一个分组的卡片
                if (groupStart >= 0 && groupEnd >= 0) {
                    drawCard(c, parent, groupStart, groupEnd)
                }
                groupStart = -1
                groupEnd = -1
            } else {
                if (groupStart < 0) groupStart = i
                groupEnd = i
            }
        }
        // 绘制最后一个分组
        if (groupStart >= 0 && groupEnd >= 0) {
            drawCard(c, parent, groupStart, groupEnd)
        }
    }

    private fun drawCard(canvas: Canvas, parent: RecyclerView, startPos: Int, endPos: Int) {
        // If either end row of the run has no view holder on screen, no card is drawn for that
        // run.
        val startVH = parent.findViewHolderForAdapterPosition(startPos) ?: return
        val endVH = parent.findViewHolderForAdapterPosition(endPos) ?: return

        val top = startVH.itemView.top.toFloat()
        val left = parent.paddingStart + 8f
        val right = parent.width - parent.paddingEnd - 8f
        // For example, with 10 items a run ending at position 8 or 9 counts as the last one, since
        // 8 >= 10 - 2, so its card stretches to the bottom of the list.
        val isLastGroup = endPos >= ((parent.adapter as? BaseQuickAdapter<*, *>)?.itemCount ?: 0) - 2
        val bottom = if (isLastGroup) {
            // 最后一组：卡片延伸到 RecyclerView 底部
            parent.height.toFloat()
        } else {
            endVH.itemView.bottom.toFloat()
        }

        cardRect.set(left, top, right, bottom)
        canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, paint)
    }
}
