/*
 * Tests the schedule settings screen in three ways: changing a numeric row through its slider
 * dialog, the slider's own touch handling, and the item decoration that draws one rounded card per
 * run of rows between category headings. The screen's content view is a RecyclerView, and rows are
 * read through their anko_text_view. Touches are synthesized MotionEvents at a chosen x. A
 * confirmed value is saved to the config preferences, here under nodes_1, and it shows both in the
 * open list and in a newly opened one.
 */
package com.lantatec.yzune.xingcheng.schedule_settings

import android.content.Intent
import android.graphics.*
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lantatec.yzune.xingcheng.*
import com.lantatec.yzune.xingcheng.schedule.CustomSlider
import com.lantatec.yzune.xingcheng.settings.items.*
import com.lantatec.yzune.xingcheng.utils.*
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScheduleSettingsTest {
    companion object {
        @BeforeClass @JvmStatic fun startApi() { api }
    }

    private val app = RuntimeEnvironment.getApplication()

    private fun open(): RecyclerView {
        // As the menu does: no extras.
        val activity = Robolectric.buildActivity(ScheduleSettingsActivity::class.java,
            Intent(app, ScheduleSettingsActivity::class.java)).setup().get()
        ShadowLooper.idleMainLooper()
        // The RecyclerView is the content view's first child.
        return activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
    }

    private fun rowText(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!
        .itemView.findViewById<TextView>(R.id.anko_text_view).text.toString()

    /**
     * Down time and event time are 0 and y is fixed at 5; only the action and x vary.
     */
    private fun touch(view: View, action: Int, x: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5f, 0))

    /**
     * Depth-first search for the first CustomSlider under the view.
     */
    private fun sliderIn(view: View): CustomSlider? = when (view) {
        is CustomSlider -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { sliderIn(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun numericSettingIsChangedWithTheSliderSavedAndShown() {
        val list = open()
        // Row 1 is the first row after the heading.
        assertEquals("每天节数  12 节", rowText(list, 1))
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        ShadowLooper.idleMainLooper()
        val slider = sliderIn(dialog.window!!.decorView)!!
        val w = slider.width.toFloat()
        touch(slider, MotionEvent.ACTION_DOWN, w * 0.52f)
        touch(slider, MotionEvent.ACTION_MOVE, w * 0.26f)
        // The value label is the slider's first sibling and updates while dragging.
        val shown = (slider.parent as ViewGroup).getChildAt(0) as TextView
        assertEquals("5 节", shown.text.toString())
        touch(slider, MotionEvent.ACTION_UP, w * 0.26f)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // OK saves the value under nodes_1 and re-renders the row.
        assertEquals(5, app.getPrefer().getInt("nodes_1", 0))
        assertEquals("每天节数  5 节", rowText(list, 1))
        // A newly opened screen reads the saved value back.
        assertEquals("每天节数  5 节", rowText(open(), 1))
    }

    @Test
    fun sliderClampsTouchToOneToMaxAndConfirmsOncePerGesture() {
        // 200 px wide with a maximum of 20; the test expects 195 px to give 19, and anything left
        // of the track to give 1.
        val slider = CustomSlider(app, 1f).apply { maxProgress = 20; progress = 10 }
        slider.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), 0)
        slider.layout(0, 0, 200, slider.measuredHeight)
        val changed = mutableListOf<Int>(); val confirmed = mutableListOf<Int>()
        slider.onProgressChanged = { changed.add(it) }
        slider.onProgressConfirmed = { confirmed.add(it) }
        touch(slider, MotionEvent.ACTION_MOVE, 100f)     // no gesture yet
        touch(slider, MotionEvent.ACTION_UP, 100f)
        touch(slider, MotionEvent.ACTION_DOWN, -40f)     // left of the track: 1, never 0
        touch(slider, MotionEvent.ACTION_MOVE, 500f)     // right of it: max
        touch(slider, MotionEvent.ACTION_MOVE, 195f)     // 19
        touch(slider, MotionEvent.ACTION_UP, 195f)
        touch(slider, MotionEvent.ACTION_UP, 195f)       // no second confirm
        // A change is reported for each step of the gesture, clamped ends included. A confirm
        // comes only at the first up after a down.
        assertEquals(listOf(1, 20, 19), changed)
        assertEquals(listOf(19), confirmed)
    }

    @Test
    fun cardsGroupTheRowsBetweenCategories() {
        val list = open()
        @Suppress("UNCHECKED_CAST") (list.adapter as BaseQuickAdapter<BaseSettingItem, *>).setList(listOf(
            CategoryItem("A", true), HorizontalItem("a1", 0), HorizontalItem("a2", 2), CategoryItem("B", false),
            HorizontalItem("b1", 3), CategoryItem("C", false), CategoryItem("D", false), HorizontalItem("d1", 3)))
        ShadowLooper.idleMainLooper()
        val cards = mutableListOf<List<Int>>()
        // A Canvas subclass records each drawRoundRect's top and bottom instead of drawing, one
        // rect per card.
        list.getItemDecorationAt(0).onDraw(object : Canvas() {
            override fun drawRoundRect(r: RectF, rx: Float, ry: Float, paint: Paint) {
                cards.add(listOf(r.top.toInt(), r.bottom.toInt()))
            }
        }, list, RecyclerView.State())
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        // The last card runs to the list's bottom.
        assertEquals(listOf(listOf(row(1).top, row(2).bottom), listOf(row(4).top, row(4).bottom),
            listOf(row(7).top, list.height)), cards)
    }
}
