/*
 * Screen for creating or editing a single schedule event: an incoming eventId above zero switches
 * it into edit mode, where the stored row is read on a background thread and copied into the form.
 * The two calendars, the all-day, repeat, tag and reminder fields are shared state that the
 * pickers, the custom option popup and the switch listeners write and that the save step reads.
 * Saving validates the title and time order, builds one event object, then inserts or updates it
 * and arranges its reminders off the main thread. Every exit runs through the overridden finish so
 * the slide-out transition is always applied.
 */
package com.lantatec.yzune.xingcheng.schedule

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.lantatec.yzune.xingcheng.AppDatabase
import com.lantatec.yzune.xingcheng.R
import com.lantatec.yzune.xingcheng.bean.ScheduleEvent
import com.lantatec.yzune.xingcheng.utils.UserManager
import es.dmoral.toasty.Toasty
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ScheduleEventActivity : AppCompatActivity() {

    private lateinit var etTitle: EditText
    private lateinit var etLocation: EditText
    private lateinit var etDescription: EditText
    private lateinit var tvStartDate: TextView
    private lateinit var tvStartTime: TextView
    private lateinit var tvEndDate: TextView
    private lateinit var tvEndTime: TextView
    private lateinit var tvRepeat: TextView
    private lateinit var tvTag: TextView
    private lateinit var switchAllDay: Switch
    private lateinit var switchCountdown: Switch
    private lateinit var switchNormalRemind: Switch
    private lateinit var layoutStartTime: LinearLayout
    private lateinit var layoutEndTime: LinearLayout
    private lateinit var tvDelete: TextView

    /**
     * Both calendars are mutable and shared: the date and time pickers change them in place,
     * loadEvent overwrites them, and saveEvent reads them.
     */
    private var startCal = Calendar.getInstance()
    /**
     * This one-hour offset is replaced in onCreate once the start has been rounded down to the
     * hour.
     */
    private var endCal = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }
    private var isAllDay = false
    /**
     * Index into the five repeat labels, 0 to 4; getRepeatText maps it back and falls back to the
     * first label for any other value.
     */
    private var repeatType = 0
    /**
     * Defaults are the last entry of the tag and colour arrays in showTagDialog, so a new event
     * starts with that tag.
     */
    private var selectedTagColor = "#3482FF"
    private var selectedTagName = "其他"
    private var countdownRemind = false
    private var normalRemind = false
    /**
     * Stays 0 when the extra is missing, which means create mode; an insert then lets the database
     * assign the id.
     */
    private var eventId = 0L
    private var isEditMode = false
    /**
     * Null for a new event, so saveEvent stamps the current time; in edit mode it keeps the stored
     * creation time.
     */
    private var createdAt: Long? = null

    /**
     * Used only from updateTimeDisplay, which runs on the UI thread, so these shared formatters
     * are never used from two threads at once.
     */
    private val dateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule_event)

        // Pairs with the exit animation set in finish.
        overridePendingTransition(R.anim.slide_in_right, 0)

        // 透明状态栏，布局延伸到状态栏后面
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above the light status bar flag is added so icons stay readable over
            // the transparent bar; the Lollipop branch below sets the same layout flags without
            // it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = android.graphics.Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = android.graphics.Color.TRANSPARENT
        }
        eventId = intent.getLongExtra("eventId", 0L)
        isEditMode = eventId > 0L

        // 状态栏占位高度
        val statusBarPlaceholder = findViewById<View>(R.id.status_bar_placeholder)
        // The layout extends under the transparent status bar, so this spacer takes the bar's
        // height to push the content below it.
        statusBarPlaceholder.layoutParams.height = getStatusBarHeight()

        // Must come before loadEvent and updateTimeDisplay, which write to the views and rely on
        // the switch listeners registered here.
        initViews()

        // Rounds the start down to the whole hour, e.g. opened at 14:37:12, start becomes
        // 14:00:00.000 and end 15:00:00.000.
        startCal.set(Calendar.MINUTE, 0)
        startCal.set(Calendar.SECOND, 0)
        startCal.set(Calendar.MILLISECOND, 0)
        endCal.timeInMillis = startCal.timeInMillis + DateUtils.HOUR_IN_MILLIS

        updateTimeDisplay()

        // loadEvent finishes later on another thread, so the defaults just displayed are briefly
        // shown before the stored values replace them.
        if (isEditMode) {
            loadEvent()
            tvDelete.visibility = View.VISIBLE
        }
    }

    private fun initViews() {
        etTitle = findViewById(R.id.et_title)
        etLocation = findViewById(R.id.et_location)
        etDescription = findViewById(R.id.et_description)
        tvStartDate = findViewById(R.id.tv_start_date)
        tvStartTime = findViewById(R.id.tv_start_time)
        tvEndDate = findViewById(R.id.tv_end_date)
        tvEndTime = findViewById(R.id.tv_end_time)
        tvRepeat = findViewById(R.id.tv_repeat)
        tvTag = findViewById(R.id.tv_tag)
        switchAllDay = findViewById(R.id.switch_all_day)
        switchCountdown = findViewById(R.id.switch_countdown)
        switchNormalRemind = findViewById(R.id.switch_normal_remind)
        layoutStartTime = findViewById(R.id.layout_start_time)
        layoutEndTime = findViewById(R.id.layout_end_time)
        tvDelete = findViewById(R.id.tv_delete)

        findViewById<TextView>(R.id.tv_close).setOnClickListener { onBack() }
        findViewById<TextView>(cn.covps.star.R.id.tv_save).setOnClickListener { saveEvent() }
        tvDelete.setOnClickListener { confirmDelete() }

        // Only the visible rows and the flag change here; the stored times are trimmed to whole
        // days later, in saveEvent.
        switchAllDay.setOnCheckedChangeListener { _, checked ->
            isAllDay = checked
            layoutStartTime.visibility = if (checked) View.GONE else View.VISIBLE
            layoutEndTime.visibility = if (checked) View.GONE else View.VISIBLE
        }

        // The true/false argument picks which shared calendar the picker edits.
        tvStartDate.setOnClickListener { showDatePicker(true) }
        tvStartTime.setOnClickListener { showTimePicker(true) }
        tvEndDate.setOnClickListener { showDatePicker(false) }
        tvEndTime.setOnClickListener { showTimePicker(false) }
        tvRepeat.setOnClickListener { showRepeatDialog() }
        findViewById<LinearLayout>(R.id.layout_tag).setOnClickListener { showTagDialog() }

        // Reminder switches only mirror their state into fields; saveEvent copies those fields
        // into the event.
        switchCountdown.setOnCheckedChangeListener { _, checked -> countdownRemind = checked }
        switchNormalRemind.setOnCheckedChangeListener { _, checked -> normalRemind = checked }
    }

    private fun loadEvent() {
        Thread {
            // Returns without touching the form if no row exists for the id, leaving the default
            // values on screen.
            val event = AppDatabase.getDatabase(this).scheduleEventDao().getById(eventId) ?: return@Thread
            runOnUiThread {
                etTitle.setText(event.title)
                etLocation.setText(event.location)
                etDescription.setText(event.description)
                isAllDay = event.isAllDay
                // Setting isChecked fires the all-day listener from initViews when the state
                // changes, which also hides or shows the time rows.
                switchAllDay.isChecked = event.isAllDay
                startCal.timeInMillis = event.startTime
                endCal.timeInMillis = event.endTime
                repeatType = event.repeatType
                createdAt = event.createdAt
                normalRemind = event.normalRemind
                countdownRemind = event.countdownRemind
                switchNormalRemind.isChecked = normalRemind
                switchCountdown.isChecked = countdownRemind
                tvRepeat.text = getRepeatText(repeatType)
                selectedTagColor = event.tagColor
                selectedTagName = event.tagName
                tvTag.text = selectedTagName
                // parseColor throws on a colour string it cannot parse, so the stored tag colour
                // must be in a form it accepts.
                tvTag.setTextColor(android.graphics.Color.parseColor(selectedTagColor))
                updateTimeDisplay()
            }
        }.start()
    }

    private fun updateTimeDisplay() {
        tvStartDate.text = dateFormat.format(startCal.time)
        tvStartTime.text = timeFormat.format(startCal.time)
        tvEndDate.text = dateFormat.format(endCal.time)
        tvEndTime.text = timeFormat.format(endCal.time)
    }

    private fun showDatePicker(isStart: Boolean) {
        val cal = if (isStart) startCal else endCal
        // cal.set(y, m, d) changes only the date, so the time of day already on the calendar is
        // kept; the month is zero-based in both directions.
        DatePickerDialog(this, { _, y, m, d ->
            cal.set(y, m, d)
            updateTimeDisplay()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun showTimePicker(isStart: Boolean) {
        val cal = if (isStart) startCal else endCal
        // Opens in 24-hour mode; changing the start does not move the end, so ordering is checked
        // only in saveEvent.
        TimePickerDialog(this, { _, h, m ->
            cal.set(Calendar.HOUR_OF_DAY, h)
            cal.set(Calendar.MINUTE, m)
            updateTimeDisplay()
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
    }

    /** 自定义单选弹窗，点击选项后关闭并回调选中序号 */
    private fun showCustomRadioDialog(
        title: String,
        options: Array<String>,
        selectedIndex: Int,
        onSelected: (Int) -> Unit
    ) {
        // Sizes below are in dp multiplied by this density, e.g. 190 dp at density 3 gives a 570
        // px wide card.
        val d = resources.displayMetrics.density

        // 遮罩：半透明背景
        val overlay = FrameLayout(this).apply {
            // Tapping this full-screen overlay dismisses the dialog, see the listener set after
            // the card is built.
            setBackgroundColor(0x30000000)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // A translucent, title-less, full-screen dialog is used so the overlay can cover the whole
        // screen and centre the card itself.
        val dialog = android.app.Dialog(this, android.R.style.Theme_Translucent_NoTitleBar).apply {
            requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
            setContentView(overlay)
            window?.apply {
                setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.CENTER)
            }
            setCancelable(true)
        }

        // 弹窗卡片
        val popupCard = LinearLayout(this).apply {
            // Options are stacked vertically, each 46 dp high with a 0.5 dp divider before all but
            // the first.
            orientation = LinearLayout.VERTICAL
            setPadding(0, (4 * d).toInt(), 0, (4 * d).toInt())
            setBackgroundResource(R.drawable.bg_popup_card)
            elevation = 8 * d
            layoutParams = LinearLayout.LayoutParams(
                (190 * d).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        options.forEachIndexed { i, text ->
            // 分割线（第一项前不加）
            if (i > 0) {
                popupCard.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (0.5 * d).toInt())
                    setPadding((16 * d).toInt(), 0, (16 * d).toInt(), 0)
                    setBackgroundColor(0xFFF0F0F0.toInt())
                })
            }

            // 选项行
            val item = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (46 * d).toInt())
                setPadding((16 * d).toInt(), 0, (16 * d).toInt(), 0)
                setBackgroundResource(R.drawable.bg_radio_item)
                isClickable = true
                isFocusable = true
            }

            // 标签圆形色点，非标签选项隐藏
            val dot = View(this)
            // A 10 dp dot is built for every option, but it is shown only when the label contains
            // one of the five tag words, so the repeat options get no visible dot.
            val dotSize = (10f * d).toInt()
            val dotParams = LinearLayout.LayoutParams(dotSize, dotSize)
            dotParams.marginEnd = (6 * d).toInt()
            dot.layoutParams = dotParams
            // Colours are chosen by the first tag word found in the label, in the order listed; a
            // label with none gets a transparent fill.
            val dotDrawable = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                if (text.contains("课程")) setColor(android.graphics.Color.parseColor("#3482FF"))
                else if (text.contains("作业")) setColor(android.graphics.Color.parseColor("#FF6B6B"))
                else if (text.contains("考试")) setColor(android.graphics.Color.parseColor("#FFA726"))
                else if (text.contains("会议")) setColor(android.graphics.Color.parseColor("#66BB6A"))
                else if (text.contains("其他")) setColor(android.graphics.Color.parseColor("#9E9E9E"))
                else setColor(android.graphics.Color.TRANSPARENT)
            }
            dot.background = dotDrawable
            dot.visibility = if (text.contains("课程") || text.contains("作业") || text.contains("考试") || text.contains("会议") || text.contains("其他")) View.VISIBLE else View.GONE
            item.addView(dot)

            // 选项文字
            val tv = TextView(this).apply {
                setText(text)
                textSize = 15f
                setTextColor(0xFF141414.toInt())
                gravity = Gravity.CENTER_VERTICAL
                // Zero width with weight 1 lets the text take the rest of the row after the dot.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            item.addView(tv)

            // Dismisses first and then reports the index, which is the option's position in the
            // array passed in.
            item.setOnClickListener {
                dialog.dismiss()
                onSelected(i)
            }
            popupCard.addView(item)
        }

        // 居中放置
        val wrapper = FrameLayout(this).apply {
            // The card is wrapped so it can be centred inside the overlay with wrap-content size.
            val lp = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.gravity = Gravity.CENTER
            addView(popupCard, lp)
        }
        overlay.addView(wrapper)
        // Dismissing through the overlay calls no callback, so the current selection stays
        // unchanged.
        overlay.setOnClickListener { dialog.dismiss() }
        dialog.show()

        // 弹出动画
        wrapper.scaleX = 0.8f
        // Starts the card at 80 percent size and invisible, then grows and fades it in over 250 ms
        // after the dialog is shown.
        wrapper.scaleY = 0.8f
        wrapper.alpha = 0f
        val anim = android.animation.AnimatorSet().apply {
            playTogether(
                android.animation.ObjectAnimator.ofFloat(wrapper, "scaleX", 0.8f, 1f),
                android.animation.ObjectAnimator.ofFloat(wrapper, "scaleY", 0.8f, 1f),
                android.animation.ObjectAnimator.ofFloat(wrapper, "alpha", 0f, 1f)
            )
            duration = 250
            interpolator = android.view.animation.DecelerateInterpolator(2f)
        }
        anim.start()
    }

    /** 重复方式选择弹窗 */
    private fun showRepeatDialog() {
        // Positions match repeatType values and getRepeatText, so the chosen index is stored
        // directly.
        val items = arrayOf("永不", "每天", "每周", "每月", "每年")
        showCustomRadioDialog("重复", items, repeatType) { i ->
            repeatType = i
            tvRepeat.text = items[i]
        }
    }

    /** 标签选择弹窗 */
    private fun showTagDialog() {
        // The tag and colour arrays are parallel; index i in one must match index i in the other.
        val tags = arrayOf("课程", "作业", "考试", "会议", "其他")
        val colors = arrayOf("#3482FF", "#FF6B6B", "#FFA726", "#66BB6A", "#9E9E9E")
        // indexOf returns -1 for a tag name not in the list, which is raised to 0 here.
        val currentIdx = tags.indexOf(selectedTagName).coerceAtLeast(0)
        showCustomRadioDialog("选择标签", tags, currentIdx) { i ->
            selectedTagName = tags[i]
            selectedTagColor = colors[i]
            tvTag.text = selectedTagName
            tvTag.setTextColor(android.graphics.Color.parseColor(selectedTagColor))
        }
    }

    private fun onBack() {
        // Only the title counts as content; text typed only into location or description exits
        // without asking.
        val hasContent = etTitle.text.toString().trim().isNotEmpty()
        if (hasContent) {
            AlertDialog.Builder(this)
                .setTitle("退出日程编辑吗？")
                .setMessage("退出将丢失未保存的日程内容，是否确认退出？")
                .setPositiveButton("继续编辑", null)
                .setNegativeButton("退出") { _, _ -> finish() }
                .show()
        } else {
            finish()
        }
    }

    /**
     * Edit or create is decided by isEditMode, set once in onCreate from the incoming id.
     */
    private fun saveEvent() {
        val title = etTitle.text.toString().trim()
        if (title.isEmpty()) {
            Toasty.warning(this, "请输入日程标题").show()
            return
        }

        // The ordering check applies only to timed events, e.g. start 14:00 and end 14:00 is
        // refused; all-day events skip it.
        if (!isAllDay && endCal.timeInMillis <= startCal.timeInMillis) {
            Toasty.warning(this, "结束时间必须晚于开始时间").show()
            return
        }

        // Remind minutes, countdown days and syncStatus are fixed values on every save, not read
        // from the form.
        val event = ScheduleEvent(
            id = if (isEditMode) eventId else 0,
            title = title,
            location = etLocation.text.toString().trim(),
            description = etDescription.text.toString().trim(),
            tagColor = selectedTagColor,
            tagName = selectedTagName,
            isAllDay = isAllDay,
            startTime = if (isAllDay) {
                // Works on a clone so the on-screen calendar keeps its time; the stored start
                // becomes 00:00:00 of the chosen start day.
                val c = startCal.clone() as Calendar
                c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0)
                c.timeInMillis
            } else startCal.timeInMillis,
            endTime = if (isAllDay) {
                // The stored end becomes 23:59:59 of the chosen end day, so an all-day event
                // covers each of its dates fully.
                val c = endCal.clone() as Calendar
                c.set(Calendar.HOUR_OF_DAY, 23); c.set(Calendar.MINUTE, 59); c.set(Calendar.SECOND, 59)
                c.timeInMillis
            } else endCal.timeInMillis,
            repeatType = repeatType,
            normalRemind = normalRemind,
            normalRemindMinutes = 10,
            countdownRemind = countdownRemind,
            countdownDays = 30,
            syncStatus = 0,
            userId = UserManager.getUserId(this),
            createdAt = createdAt ?: System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )

        // Database and reminder work run on a plain background thread; UI updates go back through
        // runOnUiThread.
        Thread {
            val db = AppDatabase.getDatabase(this)
            // The update path replaces the event's reminders; the insert path schedules them.
            if (isEditMode) {
                db.scheduleEventDao().update(event)
                // Cancels by the existing id before scheduling from the new data, whether or not
                // either reminder switch is on.
                ReminderHelper(this).apply { cancelReminder(eventId); scheduleReminder(event) }
            } else {
                // 用插入后生成的 ID 设置提醒
                val id = db.scheduleEventDao().insert(event)
                // The insert returns the generated row id, which the reminder step needs instead
                // of the 0 the event was built with.
                val saved = event.copy(id = id)
                // New events schedule reminders only when at least one reminder switch is on.
                if (saved.normalRemind || saved.countdownRemind) {
                    ReminderHelper(this).scheduleReminder(saved)
                }
            }
            // RESULT_OK tells the caller that the stored data changed.
            runOnUiThread {
                Toasty.success(this, if (isEditMode) "已更新" else "已保存").show()
                setResult(RESULT_OK)
                finish()
            }
        }.start()
    }

    /**
     * Only reachable in edit mode, since the delete button is shown only when isEditMode is true.
     */
    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("确认删除")
            .setMessage("确定要删除这个日程吗？")
            .setPositiveButton("删除") { _, _ ->
                Thread {
                    val db = AppDatabase.getDatabase(this)
                    // Deletes by id through softDelete and then cancels any reminders for that id,
                    // both before the result is reported.
                    db.scheduleEventDao().softDelete(eventId)
                    ReminderHelper(this).cancelReminder(eventId)
                    runOnUiThread {
                        Toasty.success(this, "已删除").show()
                        setResult(RESULT_OK)
                        finish()
                    }
                }.start()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * System back goes through the same unsaved-content check as the close button.
     */
    override fun onBackPressed() {
        onBack()
    }

    /**
     * Every call to finish, from close, save or delete, plays the slide-out animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.slide_out_left)
    }

    private fun getStatusBarHeight(): Int {
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // Falls back to 24 dp when the system dimension is not found, e.g. 72 px at density 3.
        return if (resId > 0) resources.getDimensionPixelSize(resId)
        else (24 * resources.displayMetrics.density).toInt()
    }

    /**
     * Used when loading a stored event; the same labels appear in showRepeatDialog, and both lists
     * must be kept in the same order.
     */
    private fun getRepeatText(type: Int): String = when (type) {
        0 -> "永不"; 1 -> "每天"; 2 -> "每周"; 3 -> "每月"; 4 -> "每年"
        else -> "永不"
    }
}
