/*
 * Room entity for one schedule event. Times are epoch milliseconds, each event carries its own
 * reminder settings, and isDeleted marks a soft delete in place of removing the row.
 */
package com.lantatec.yzune.xingcheng.bean

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class ScheduleEvent(
    @PrimaryKey(autoGenerate = true)
    val id: Long,
    val title: String,
    val location: String,
    val description: String,
    val tagColor: String,
    val tagName: String,
    val isAllDay: Boolean,
    val startTime: Long,
    val endTime: Long,
    val repeatType: Int,
    val normalRemind: Boolean,
    val normalRemindMinutes: Int,
    val countdownRemind: Boolean,
    val countdownDays: Int,
    val syncStatus: Int,
    val userId: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val isDeleted: Boolean = false
)
