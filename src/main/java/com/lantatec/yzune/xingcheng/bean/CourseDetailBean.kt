package com.lantatec.yzune.xingcheng.bean

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A course's time slot; id and tableId link it to its CourseBaseBean.
 */
@Entity
data class CourseDetailBean(
    val id: Int,
    val day: Int,
    val room: String?,
    val teacher: String?,
    val startNode: Int,
    val step: Int,
    val startWeek: Int,
    val endWeek: Int,
    val type: Int,
    val tableId: Int
) {
    @PrimaryKey(autoGenerate = true)
    var detailId: Int = 0
}
