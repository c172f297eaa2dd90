/*
 * Shows one table's settings in a list built in code: a category header and two numeric rows whose
 * values come from preferences, with defaults of 12 and 20. Tapping a numeric row hands its name,
 * bounds, current value, key and unit to ScheduleSettingsClickListener, together with a callback
 * that saves a confirmed value and updates the row. The table comes from the tableId extra, which
 * defaults to 1. onSettingClicked builds the slider dialog that takes such a callback.
 */
package com.lantatec.yzune.xingcheng.schedule_settings

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.lantatec.yzune.xingcheng.R
import com.lantatec.yzune.xingcheng.schedule.CustomSlider
import com.lantatec.yzune.xingcheng.settings.items.BaseSettingItem
import com.lantatec.yzune.xingcheng.settings.items.CategoryItem
import com.lantatec.yzune.xingcheng.settings.items.HorizontalItem
import com.lantatec.yzune.xingcheng.settings.provider.CardGroupItemDecoration
import com.lantatec.yzune.xingcheng.settings.provider.CategoryItemProvider
import com.lantatec.yzune.xingcheng.settings.provider.HorizontalItemProvider
import com.lantatec.yzune.xingcheng.utils.getPrefer

/**
 * The current table's settings; each numeric value is saved per table as "nodes_<tableId>" and "weeks_<tableId>".
 */
class ScheduleSettingsActivity : AppCompatActivity() {

    /**
     * The provider for each row is chosen by the item's getType value, so each type in the list
     * needs a provider registered here.
     */
    private class SettingsAdapter(data: MutableList<BaseSettingItem>) : BaseProviderMultiAdapter<BaseSettingItem>(data) {
        init {
            addItemProvider(CategoryItemProvider())
            addItemProvider(HorizontalItemProvider())
        }

        override fun getItemType(data: List<BaseSettingItem>, position: Int): Int = data[position].getType()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ScheduleActivity's menu starts this screen without the extra, so there it edits table 1.
        val tableId = intent.getIntExtra("tableId", 1)
        val prefer = getPrefer()
        val nodesKey = "nodes_$tableId"
        val weeksKey = "weeks_$tableId"
        // Each numeric row starts from its saved preference, or 12 for nodes and 20 for weeks when
        // the key is unset, and carries its preference key in its key list.
        val items = mutableListOf<BaseSettingItem>(
            CategoryItem("课表设置", true),
            HorizontalItem("每天节数", 0, prefer.getInt(nodesKey, 12), 20, "节", listOf(nodesKey)),
            HorizontalItem("学期周数", 2, prefer.getInt(weeksKey, 20), 30, "周", listOf(weeksKey))
        )
        val settingsAdapter = SettingsAdapter(items)
        settingsAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Only numeric rows react; the category header fails the as? cast and the tap is
                // ignored.
                val item = items[position] as? HorizontalItem ?: return
                // Saves the confirmed value and shows it in the row.
                val callback = { key: String, value: Int, textView: TextView ->
                    getPrefer().edit().putInt(key, value).apply()
                    item.value = value
                    textView.text = item.title
                }
                // The minimum is fixed at 1, the row's first key is the one saved, and the text to
                // update is found in the tapped view under R.id.anko_text_view.
                ScheduleSettingsClickListener(
                    this@ScheduleSettingsActivity, item.name, 1, item.max, item.value,
                    item.keys!![0], item.unit, callback, view.findViewById(R.id.anko_text_view)
                ).onClick(view)
            }
        })
        // The screen is just this RecyclerView, with no layout file.
        val recyclerView = RecyclerView(this).apply {
            setBackgroundColor(0xFFF0F2F5.toInt())
            layoutManager = LinearLayoutManager(this@ScheduleSettingsActivity)
            addItemDecoration(CardGroupItemDecoration())
            adapter = settingsAdapter
        }
        setContentView(recyclerView)
    }

    companion object {
        /**
         * A dialog with a slider from min to max at current; confirm passes (key, value, textView)
         * to callback.
         */
        @JvmStatic
        fun onSettingClicked(
            activity: ScheduleSettingsActivity, title: String, min: Int, max: Int, current: Int,
            key: String, unit: String, callback: (String, Int, TextView) -> Unit, textView: TextView, view: View
        ) {
            // Density converts the 24 dp padding below to pixels.
            val density = activity.resources.displayMetrics.density
            val valueView = TextView(activity).apply {
                textSize = 17f
                text = "$current $unit"
            }
            val slider = CustomSlider(activity, density).apply {
                maxProgress = max
                // current is clamped into min..max, e.g. 0 with min 1 starts at 1. CustomSlider
                // itself is given only a maximum.
                progress = current.coerceIn(min, max)
                // The label follows the slider as it moves and shows the unit.
                onProgressChanged = { valueView.text = "$it $unit" }
            }
            val content = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                val p = (24 * density).toInt()
                // 24 dp at the sides, half that on top and none below.
                setPadding(p, p / 2, p, 0)
                addView(valueView)
                addView(slider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(content)
                .setPositiveButton("确定") { _, _ -> callback.invoke(key, slider.progress, textView) }
                .setNegativeButton("取消", null)
                .show()
        }
    }
}
