/*
 * Sets and cancels alarms for a schedule event's two reminders through AlarmManager. Each alarm is
 * a broadcast to ReminderReceiver carrying the title and event id. Both public methods build their
 * PendingIntents through the same request-code rule, which lets cancelReminder find the alarms
 * that scheduleReminder set.
 */
package com.lantatec.yzune.xingcheng.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.lantatec.yzune.xingcheng.bean.ScheduleEvent

class ReminderHelper(private val context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** One alarm per reminder that is on; a time already past sets none. */
    fun scheduleReminder(event: ScheduleEvent) {
        val now = System.currentTimeMillis()
        if (event.normalRemind) {
            // For example, a 10:00 start with 15 minutes gives 09:45. The L suffix keeps the
            // product in Long.
            val time = event.startTime - event.normalRemindMinutes * 60_000L
            if (time > now) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent(event.id, 0, event.title))
            }
        }
        if (event.countdownRemind) {
            // Days are converted at 86,400,000 ms each, so a 3-day countdown on an event at noon
            // fires at noon three days earlier.
            val time = event.startTime - event.countdownDays * 86_400_000L
            if (time > now) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent(event.id, 1, event.title))
            }
        }
    }

    fun cancelReminder(id: Long) {
        alarmManager.cancel(pendingIntent(id, 0, null))
        alarmManager.cancel(pendingIntent(id, 1, null))
    }

    // kind 0 is the normal reminder, 1 the countdown; each gets its own request code.
    private fun pendingIntent(id: Long, kind: Int, title: String?): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .putExtra("title", title)
            .putExtra("eventId", id)
        return PendingIntent.getBroadcast(
            context,
            (id * 2 + kind).toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
