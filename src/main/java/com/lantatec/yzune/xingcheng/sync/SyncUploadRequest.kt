/*
 * Request payload for uploading courses with local version, device and app details.
 */
package com.lantatec.yzune.xingcheng.sync

data class SyncUploadRequest(
    val localVersion: Int,
    val courses: List<SyncCourseItem>,
    val deviceInfo: String,
    val appVersion: String
)
