/*
 * Returns the private "config" preferences, used for the session and settings.
 */
package com.lantatec.yzune.xingcheng.utils

import android.content.Context
import android.content.SharedPreferences

/** 应用的配置存储 */
fun Context.getPrefer(): SharedPreferences {
    return getSharedPreferences("config", Context.MODE_PRIVATE)
}
