/*
 * Declares the Room database stored in the file xingcheng.db, which holds schedule events and the
 * two course tables, and hands out a DAO for each area. The companion keeps one instance per
 * process and builds it on first request.
 */
package com.lantatec.yzune.xingcheng

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lantatec.yzune.xingcheng.bean.CourseBaseBean
import com.lantatec.yzune.xingcheng.bean.CourseDetailBean
import com.lantatec.yzune.xingcheng.bean.ScheduleEvent
import com.lantatec.yzune.xingcheng.dao.CourseDao
import com.lantatec.yzune.xingcheng.dao.ScheduleEventDao

@Database(
    entities = [ScheduleEvent::class, CourseBaseBean::class, CourseDetailBean::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun scheduleEventDao(): ScheduleEventDao

    abstract fun courseDao(): CourseDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // Double-checked locking: the volatile read skips the lock once the database exists,
            // and the second check inside the lock stops two threads that both saw null from each
            // building a database.
            return instance ?: synchronized(this) {
                // The application context is used, so the single instance does not hold on to
                // whichever activity asked first.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "xingcheng.db")
                    .build().also { instance = it }
            }
        }
    }
}
