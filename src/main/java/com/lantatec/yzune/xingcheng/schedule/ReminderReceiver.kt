/*
 * Shows the notification for a fired reminder alarm, titled with the event title from the intent
 * or a default text.
 */
package com.lantatec.yzune.xingcheng.schedule

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O. Creating a channel whose id already exists does not
        // reset the settings the user chose for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "日程提醒", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(intent.getStringExtra("title") ?: "日程提醒")
            .setContentText("日程提醒")
            .setAutoCancel(true)
            .build()
        // The notification id comes from the event id, so a second reminder of the same event
        // replaces the first notification.
        manager.notify(intent.getLongExtra("eventId", 0L).toInt(), notification)
    }

    companion object {
        const val CHANNEL_ID = "schedule_reminder"
    }
}
