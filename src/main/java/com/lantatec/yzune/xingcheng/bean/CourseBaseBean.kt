/*
 * Room entity for a course's name and colour, keyed by id and tableId together.
 */
package com.lantatec.yzune.xingcheng.bean

import androidx.room.Entity

@Entity(primaryKeys = ["id", "tableId"])
data class CourseBaseBean(
    val id: Int,
    val courseName: String,
    val color: String,
    val tableId: Int
)
