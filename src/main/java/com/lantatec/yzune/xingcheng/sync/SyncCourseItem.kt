package com.lantatec.yzune.xingcheng.sync

/**
 * One course slot as the sync API sends and receives it.
 */
data class SyncCourseItem(
    val courseName: String = "",
    val teacher: String = "",
    val classroom: String = "",
    val weekDay: Int = 0,
    val startSection: Int = 0,
    val endSection: Int = 0,
    val weekType: Int = 0,
    val startWeek: Int = 0,
    val endWeek: Int = 0,
    val location: String = "",
    val colorTag: String = ""
)
