package com.lantatec.yzune.xingcheng.sync

/**
 * One record of v1/sync/log/my.
 */
data class SyncLogEntry(
    val syncType: String? = null,
    val versionBefore: Int = 0,
    val versionAfter: Int = 0,
    val status: String? = null,
    val syncTime: String? = null
)
