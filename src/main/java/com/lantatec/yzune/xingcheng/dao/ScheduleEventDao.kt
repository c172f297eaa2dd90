/*
 * Room access to schedule events. Deletion only sets isDeleted, so getById still finds deleted
 * rows while the list query leaves them out.
 */
package com.lantatec.yzune.xingcheng.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lantatec.yzune.xingcheng.bean.ScheduleEvent

@Dao
interface ScheduleEventDao {
    @Query("SELECT * FROM ScheduleEvent WHERE id = :id")
    fun getById(id: Long): ScheduleEvent?

    @Query("SELECT * FROM ScheduleEvent WHERE isDeleted = 0 ORDER BY startTime")
    fun getEvents(): List<ScheduleEvent>

    /**
     * Returns the row id Room generated.
     */
    @Insert
    fun insert(event: ScheduleEvent): Long

    @Update
    fun update(event: ScheduleEvent)

    @Query("UPDATE ScheduleEvent SET isDeleted = 1 WHERE id = :id")
    fun softDelete(id: Long)
}
