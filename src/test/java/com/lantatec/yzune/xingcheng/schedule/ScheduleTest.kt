/*
 * Exercises the schedule list and event editor under Robolectric with the app's Room database and
 * shadowed alarm and notification services. A test signs in by saving a token the shared api
 * issued, then seeds rows through db(). It builds ScheduleActivity and polls its ListView,
 * comparing each item's toString as the row text. The event tests follow the app's path from the
 * menu into ScheduleEventActivity. They check the stored ScheduleEvent, the alarm set ten minutes
 * before its start, the notification that alarm's broadcast posts, and the list reloaded after the
 * editor's result is fed back.
 */
package com.lantatec.yzune.xingcheng.schedule

import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lantatec.yzune.xingcheng.AppDatabase
import com.lantatec.yzune.xingcheng.R
import com.lantatec.yzune.xingcheng.api
import com.lantatec.yzune.xingcheng.bean.CourseBaseBean
import com.lantatec.yzune.xingcheng.bean.CourseDetailBean
import com.lantatec.yzune.xingcheng.bean.ScheduleEvent
import com.lantatec.yzune.xingcheng.intro.LoginActivity
import com.lantatec.yzune.xingcheng.utils.UserManager
import com.lantatec.yzune.xingcheng.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    companion object {
        @BeforeClass @JvmStatic fun startApi() { api }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Read anew each time from System.nanoTime, so two reads in one test give different values.
     */
    private val uid get() = "${System.nanoTime()}"

    private fun <T> db(block: (AppDatabase) -> T): T {
        var r: Any? = null
        // Room rejects queries on the main thread, so the block runs on a new thread that is
        // joined. Its result comes back through r.
        Thread { r = block(AppDatabase.getDatabase(app)) }.apply { start(); join() }
        @Suppress("UNCHECKED_CAST") return r as T
    }

    private fun signIn() {
        val email = "s$uid@t.cn"
        api.addUser(email, "pass1234", "u", "U")
        // The token comes from the api, so the app's requests are accepted.
        UserManager.saveLogin(app, api.issueToken(email), "u", "U", email, "")
    }

    private fun schedule() = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
    private fun eventScreen(i: Intent) = Robolectric.buildActivity(ScheduleEventActivity::class.java, i).setup().get()
    /**
     * Empty while the adapter is not yet set.
     */
    private fun rows(a: Activity) = a.findViewById<ListView>(R.id.lv_schedule).adapter
        ?.let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } } ?: emptyList()
    /**
     * The menu dialog's content holds one ViewGroup whose children are the menu rows, so i is a
     * row index.
     */
    private fun menuRow(i: Int) =
        (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(i)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    private fun pick(a: Activity, id: Int, set: (android.app.AlertDialog) -> Unit) {
        click(a, id)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).run { set(this); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        ShadowLooper.idleMainLooper()
    }
    /**
     * Month is 0-based as in Calendar, so 4 means May.
     */
    private fun pickDate(a: Activity, id: Int, y: Int, m: Int, d: Int) = pick(a, id) { (it as DatePickerDialog).updateDate(y, m, d) }

    private fun futureEvent(title: String): ScheduleEvent {
        // Starts two days from now, so its reminder lies in the future, and ends one hour
        // (3,600,000 ms) later.
        val start = System.currentTimeMillis() + 2 * 86_400_000L
        return ScheduleEvent(0, title, "", "", "#3482FF", "其他", false, start, start + 3_600_000, 0,
            true, 10, false, 30, 0, 0, start, start)
    }

    @Test
    fun startOpensLoginWithoutSessionElseListsCoursesEventsAndMenu() {
        val out = schedule()
        // With no session the screen forwards to login and finishes.
        assertEquals(LoginActivity::class.java.name, shadowOf(out).nextStartedActivity.component!!.className)
        assertTrue(out.isFinishing)

        signIn()
        val title = "会$uid"
        // The course id is taken from the clock, offset by 1000.
        val cid = (System.nanoTime() % 1_000_000).toInt() + 1000
        db {
            it.courseDao().insertBases(listOf(CourseBaseBean(cid, "课$cid", "#3482FF", 1)))
            // This detail is expected to list as "课<id> 周3 第1-2节 A101".
            it.courseDao().insertDetails(listOf(CourseDetailBean(cid, 3, "A101", "T", 1, 2, 1, 16, 0, 1)))
            it.scheduleEventDao().insert(futureEvent(title))
        }
        UserManager.saveUserId(app, 7)
        val a = schedule()
        // Rows load asynchronously; an event row starts with its title and a space.
        waitUntil { rows(a).any { it.startsWith("$title ") } }
        assertTrue(rows(a).contains("课$cid 周3 第1-2节 A101"))
        click(a, R.id.btn_menu)
        assertEquals("添加日程", (menuRow(0) as TextView).text)
        // The menu has at least six rows, with personal info in the sixth.
        assertEquals("个人信息", (menuRow(5) as TextView).text)
    }

    @Test
    fun addEventSavesRowSetsAlarmWhoseBroadcastPostsNotification() {
        signIn()
        val s = schedule()
        click(s, R.id.btn_menu)
        menuRow(0).performClick()
        // The add entry starts the editor for a result under REQUEST_EVENT.
        val started = shadowOf(s).nextStartedActivityForResult
        assertEquals(ScheduleActivity.REQUEST_EVENT, started.requestCode)
        val a = eventScreen(started.intent)
        val title = "加$uid"
        a.findViewById<EditText>(R.id.et_title).setText(title)
        // Dates fall in 2040, so the reminder lies in the future.
        pickDate(a, R.id.tv_start_date, 2040, 4, 10)
        pickDate(a, R.id.tv_end_date, 2040, 4, 11)
        // Turning on the normal reminder makes saving schedule an alarm.
        click(a, R.id.switch_normal_remind)
        click(a, cn.covps.star.R.id.tv_save)
        waitUntil { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)

        val e = db { it.scheduleEventDao().getEvents() }.single { it.title == title }
        val alarm = alarms.nextScheduledAlarm!!
        // 600,000 ms is ten minutes before the stored start.
        assertEquals(e.startTime - 600_000, alarm.triggerAtTime)
        // Sending the PendingIntent delivers the reminder broadcast. Idling lets the receiver post
        // a notification titled with the event.
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == title })

        // Feeds the editor's result back to the list, which reloads and shows the new row.
        shadowOf(s).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitUntil { rows(s).any { it.startsWith("$title ") } }
    }

    @Test
    fun tappedEventIsEditedThenSoftDeletedWithItsAlarmCancelled() {
        signIn()
        val title = "改$uid"
        val id = db { it.scheduleEventDao().insert(futureEvent(title)) }
        // Sets the alarm the app would have set, using the id Room assigned.
        ReminderHelper(app).scheduleReminder(futureEvent(title).copy(id = id))
        val s = schedule()
        waitUntil { rows(s).any { it.startsWith("$title ") } }
        s.findViewById<ListView>(R.id.lv_schedule).performItemClick(null, rows(s).indexOfFirst { it.startsWith("$title ") }, 0)
        val started = shadowOf(s).nextStartedActivityForResult
        // Tapping a row passes that event's id in the eventId extra.
        assertEquals(id, started.intent.getLongExtra("eventId", 0))

        val edit = eventScreen(started.intent)
        waitUntil { text(edit, R.id.et_title) == title }
        edit.findViewById<EditText>(R.id.et_title).setText("${title}新")
        // End is picked before start, so at no step does the start lie after the end. The current
        // start is two days from now, and the new start is 2040-05-10.
        pickDate(edit, R.id.tv_end_date, 2040, 4, 11)
        pickDate(edit, R.id.tv_start_date, 2040, 4, 10)
        click(edit, R.id.tv_save)
        waitUntil { edit.isFinishing }
        val edited = db { it.scheduleEventDao().getById(id) }!!
        assertEquals("${title}新", edited.title)
        // Editing replaces the alarm: exactly one remains, ten minutes before the new start.
        assertEquals(listOf(edited.startTime - 600_000), alarms.scheduledAlarms.map { it.triggerAtTime })

        val del = eventScreen(started.intent)
        waitUntil { text(del, R.id.et_title) == "${title}新" }
        // Opening the editor alone leaves the alarm in place.
        assertEquals(1, alarms.scheduledAlarms.size)
        click(del, R.id.tv_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { del.isFinishing }
        // Deleting keeps the row with isDeleted set, and cancels its alarm.
        assertTrue(db { it.scheduleEventDao().getById(id) }!!.isDeleted)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        shadowOf(s).receiveResult(started.intent, Activity.RESULT_OK, null)
        // The list leaves out soft-deleted events.
        waitUntil { rows(s).none { it.startsWith(title) } }
    }

    @Test
    fun saveRejectsEmptyTitleAndEndNotAfterStartAndWidensAllDay() {
        signIn()
        val title = "则$uid"
        val a = eventScreen(Intent(app, ScheduleEventActivity::class.java))
        // An empty title is refused first.
        click(a, R.id.tv_save)
        assertEquals("请输入日程标题", ShadowToast.getTextOfLatestToast())

        a.findViewById<EditText>(R.id.et_title).setText(title)
        // Reads the editor's default end back in the screen's own format, so the start can be set
        // to that exact minute.
        val end = SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault())
            .parse(text(a, R.id.tv_end_date) + " " + text(a, R.id.tv_end_time))!!
        val c = Calendar.getInstance().apply { time = end }
        pickDate(a, R.id.tv_start_date, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        pick(a, R.id.tv_start_time) { (it as TimePickerDialog).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) }
        // Start now equals end, which save must refuse.
        assertEquals(text(a, R.id.tv_end_time), text(a, R.id.tv_start_time))
        click(a, R.id.tv_save)
        assertEquals("结束时间必须晚于开始时间", ShadowToast.getTextOfLatestToast())
        // Lets any pending finish run before checking that the screen stayed open.
        ShadowLooper.idleMainLooper()
        assertFalse(a.isFinishing)

        // All-day widens the range to 00:00:00 through 23:59:59 of the chosen days, which passes
        // the end-after-start check.
        click(a, R.id.switch_all_day)
        click(a, R.id.tv_save)
        waitUntil { a.isFinishing }
        val e = db { it.scheduleEventDao().getEvents() }.single { it.title == title }
        val f = SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.getDefault())
        // The pattern is the screen's date format plus a time with seconds.
        assertEquals(text(a, R.id.tv_start_date) + " 00:00:00", f.format(Date(e.startTime)))
        assertEquals(text(a, R.id.tv_end_date) + " 23:59:59", f.format(Date(e.endTime)))
        assertTrue(e.isAllDay)
    }
}
