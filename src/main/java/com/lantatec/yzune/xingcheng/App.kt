/*
 * Runs once when the app process starts: it initializes the shared Retrofit helper with this
 * application, runs UpdateUtils' old-data transfer, then sends the count and activity reports
 * through the same helper.
 */
package com.lantatec.yzune.xingcheng

import android.app.Application
import com.lantatec.yzune.xingcheng.utils.MyRetrofitUtils
import com.lantatec.yzune.xingcheng.utils.UpdateUtils

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        MyRetrofitUtils.instance.init(this)
        UpdateUtils.tranOldData(this)
        MyRetrofitUtils.instance.addCount(this)
        MyRetrofitUtils.instance.reportActivity(this)
    }
}
