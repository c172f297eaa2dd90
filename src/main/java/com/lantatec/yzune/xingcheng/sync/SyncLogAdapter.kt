/*
 * Displays sync log entries as rounded white cards whose views are built entirely in code, with no
 * XML layout. onCreateViewHolder assembles a fixed tree: a FrameLayout card holds a vertical
 * LinearLayout. That layout's first child is a horizontal row of type tag, version text, spacer
 * and status tag, and its second child is the time text. onBindViewHolder finds those views by
 * child index, so both methods must change together. The entry list comes from the constructor and
 * the adapter does not modify it.
 */
package com.lantatec.yzune.xingcheng.sync

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SyncLogAdapter(private val items: List<SyncLogEntry>) :
    RecyclerView.Adapter<SyncLogAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val card = FrameLayout(parent.context).apply {
            // Pixel sizes are dp values multiplied by screen density, so 14dp at density 3.0 gives
            // 42px, and toInt truncates any fraction.
            val density = parent.context.resources.displayMetrics.density
            setPadding(
                (14 * density).toInt(),
                (12 * density).toInt(),
                (14 * density).toInt(),
                (12 * density).toInt()
            )
            // Each card gets its own GradientDrawable, so the white fill and 14dp corners are not
            // shared between cards.
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = 14 * density
            }
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // The 16dp side margins inset each card, and the 8dp bottom margin spaces
                // consecutive cards.
                setMargins((16 * density).toInt(), 0, (16 * density).toInt(), (8 * density).toInt())
            }
        }

        val content = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
        }

        // Top row: sync type tag + version + status
        val topRow = LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Sync type tag
        val syncTypeTag = TextView(parent.context).apply {
            textSize = 11f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dip(8), dip(2), dip(8), dip(2))
            // onBindViewHolder reads this generated id back to look the view up inside topRow.
            id = View.generateViewId()
        }
        topRow.addView(syncTypeTag)

        // Version text
        val versionText = TextView(parent.context).apply {
            textSize = 12f
            setTextColor(0xFF666666.toInt())
            setPadding(dip(8), 0, 0, 0)
            id = View.generateViewId()
        }
        topRow.addView(versionText)

        // Flexible spacer
        val spacer = View(parent.context).apply {
            // Zero width with weight 1 lets the spacer take all leftover row width, which pushes
            // the status tag to the right edge.
            layoutParams = LinearLayout.LayoutParams(0, 1).apply {
                weight = 1f
            }
        }
        topRow.addView(spacer)

        // Status tag
        val statusTag = TextView(parent.context).apply {
            textSize = 11f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dip(8), dip(2), dip(8), dip(2))
            id = View.generateViewId()
        }
        topRow.addView(statusTag)

        content.addView(topRow)

        // Time text
        val timeText = TextView(parent.context).apply {
            textSize = 12f
            setTextColor(0xFF999999.toInt())
            setPadding(0, dip(6), 0, 0)
            id = View.generateViewId()
        }
        content.addView(timeText)

        card.addView(content)
        return ViewHolder(card)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val density = holder.itemView.context.resources.displayMetrics.density

        // These casts and indices mirror the tree built in onCreateViewHolder, so reordering
        // children there yields a ClassCastException or the wrong view here.
        val card = holder.itemView as FrameLayout
        val content = card.getChildAt(0) as LinearLayout
        val topRow = content.getChildAt(0) as LinearLayout
        val timeText = content.getChildAt(1) as TextView

        // The lookup uses the first child's own generated id, so it returns that same first child.
        val syncTypeTag = topRow.findViewById<TextView>(topRow.getChildAt(0).id)
        // Any syncType other than "upload", including unexpected values, is labelled as a download
        // and shown in green.
        syncTypeTag.text = if (item.syncType == "upload") "上传" else "下载"
        syncTypeTag.background = GradientDrawable().apply {
            setColor(if (item.syncType == "upload") 0xFF4A63B8.toInt() else 0xFF52C41A.toInt())
            cornerRadius = 6 * density
        }

        val versionText = topRow.findViewById<TextView>(topRow.getChildAt(1).id)
        // For example, versionBefore 3 and versionAfter 4 produce "v3 → v4".
        versionText.text = "v${item.versionBefore} → v${item.versionAfter}"

        // This uses index 3, not 2, because index 2 holds the spacer.
        val statusTag = topRow.findViewById<TextView>(topRow.getChildAt(3).id)
        // Any status other than "success" is labelled as a failure and shown in red.
        statusTag.text = if (item.status == "success") "成功" else "失败"
        statusTag.background = GradientDrawable().apply {
            setColor(if (item.status == "success") 0xFF52C41A.toInt() else 0xFFFF4D4F.toInt())
            cornerRadius = 6 * density
        }

        timeText.text = item.syncTime
    }

    override fun getItemCount(): Int = items.size

    /**
     * Converts dp to px with the receiver view's context, and inside the apply blocks the receiver
     * is the view being built.
     */
    private fun View.dip(value: Int): Int {
        return (value * context.resources.displayMetrics.density).toInt()
    }
}
