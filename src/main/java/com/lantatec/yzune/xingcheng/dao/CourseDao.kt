/*
 * Room access to the course tables: reads and deletes select rows by tableId, and inserts take
 * lists. importFromSync combines these into one transaction that swaps a synced import in for the
 * old rows.
 */
package com.lantatec.yzune.xingcheng.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.lantatec.yzune.xingcheng.bean.CourseBaseBean
import com.lantatec.yzune.xingcheng.bean.CourseDetailBean

@Dao
abstract class CourseDao {
    @Query("SELECT * FROM CourseBaseBean WHERE tableId = :tableId")
    abstract fun getCourseBaseBeanOfTable(tableId: Int): List<CourseBaseBean>

    @Query("SELECT * FROM CourseDetailBean WHERE tableId = :tableId")
    abstract fun getDetailOfTable(tableId: Int): List<CourseDetailBean>

    @Query("DELETE FROM CourseBaseBean WHERE tableId IN (:tableIds)")
    abstract fun deleteBasesOfTables(tableIds: List<Int>)

    @Query("DELETE FROM CourseDetailBean WHERE tableId IN (:tableIds)")
    abstract fun deleteDetailsOfTables(tableIds: List<Int>)

    @Insert
    abstract fun insertBases(bases: List<CourseBaseBean>)

    @Insert
    abstract fun insertDetails(details: List<CourseDetailBean>)

    /** Replaces the courses of the tables that the given lists belong to. */
    @Transaction
    open suspend fun importFromSync(bases: List<CourseBaseBean>, details: List<CourseDetailBean>) {
        // Tables named by either list are cleared, e.g. bases in table 1 and details in tables 1
        // and 2 give [1, 2], so table 2 loses its old details too.
        val tableIds = (bases.map { it.tableId } + details.map { it.tableId }).distinct()
        // Deleting before inserting keeps re-imported rows with the same id and tableId from
        // clashing with old ones; a failure rolls the whole import back.
        deleteBasesOfTables(tableIds)
        deleteDetailsOfTables(tableIds)
        insertBases(bases)
        insertDetails(details)
    }
}
