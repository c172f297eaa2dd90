/*
 * Uploads one timetable's courses to a remote service, pulls the cloud copy back into the local
 * database, and can upload automatically when on Wi-Fi. syncUp reads the table's base and detail
 * rows, flattens them into SyncCourseItem entries, asks the server for its version and then posts
 * the upload. syncDown fetches the cloud schedule and hands its items to importFromSync, which
 * regroups them by course name into new base and detail rows. A per-table version number in
 * preferences is the shared state: each successful exchange overwrites it with the server's
 * "data.version". Outcomes of syncUp and syncDown are reported as toasts posted to the main
 * looper, because the work runs on IO coroutines.
 */
package com.lantatec.yzune.xingcheng.sync

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lantatec.yzune.xingcheng.AppDatabase
import com.lantatec.yzune.xingcheng.bean.CourseBaseBean
import com.lantatec.yzune.xingcheng.bean.CourseDetailBean
import com.lantatec.yzune.xingcheng.utils.MyRetrofitUtils
import com.lantatec.yzune.xingcheng.utils.getPrefer

import es.dmoral.toasty.Toasty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.RequestBody

object ScheduleSyncManager {

    /**
     * One Gson serves both the typed request and the untyped Map parsing; in such maps Gson yields
     * JSON numbers as Double, which is why every numeric field is read through "as? Number" and
     * then toInt.
     */
    private val gson = Gson()
    private val JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8")!!
    /**
     * The key is this prefix plus the table id, so table 3 uses "schedule_version_3" and each
     * table keeps its own version.
     */
    private const val KEY_VERSION_PREFIX = "schedule_version_"

    /**
     * Returns 0 for a table whose version was never saved.
     */
    fun getLocalVersion(context: Context, tableId: Int): Int {
        return context.getPrefer().getInt(KEY_VERSION_PREFIX + tableId, 0)
    }

    /**
     * apply() writes to disk in the background, but the new value is visible to getLocalVersion
     * right away.
     */
    fun saveLocalVersion(context: Context, tableId: Int, version: Int) {
        context.getPrefer().edit().putInt(KEY_VERSION_PREFIX + tableId, version).apply()
    }

    private fun getDeviceInfo(context: Context): String {
        return "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
    }

    /**
     * Falls back to "unknown" both when the lookup throws and when the package has no versionName.
     */
    private fun getAppVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * Returns at once; the whole sync runs in a fire-and-forget coroutine and reports only through
     * toasts.
     */
    fun syncUp(context: Context, tableId: Int) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val db = AppDatabase.getDatabase(context)
                val courseDao = db.courseDao()

                val bases = courseDao.getCourseBaseBeanOfTable(tableId)
                // A table with no base rows is not uploaded at all, so the server is never sent an
                // empty course list from here.
                if (bases.isEmpty()) {
                    Handler(Looper.getMainLooper()).post {
                        Toasty.info(context, "当前课表为空，无需同步").show()
                    }
                    return@launch
                }

                val allDetails = courseDao.getDetailOfTable(tableId)
                val courses = mutableListOf<SyncCourseItem>()

                for (base in bases) {
                    // Details are joined to their base row by the shared id, so a base row with no
                    // details adds no item, and a course held on several days adds one item per
                    // detail row.
                    val details = allDetails.filter { it.id == base.id && it.tableId == tableId }
                    for (detail in details) {
                        courses.add(
                            SyncCourseItem(
                                courseName = base.courseName,
                                teacher = detail.teacher ?: "",
                                classroom = detail.room ?: "",
                                weekDay = detail.day,
                                startSection = detail.startNode,
                                endSection = detail.startNode + detail.step - 1,
                                weekType = detail.type,
                                startWeek = detail.startWeek,
                                endWeek = detail.endWeek,
                                location = "",
                                colorTag = base.color
                            )
                        )
                    }
                }

                // Upload against the cloud version when it can be fetched, otherwise the local one
                var currentVersion = getLocalVersion(context, tableId)
                // The version lookup runs synchronously on this IO thread; any network or parse
                // failure is swallowed and the local version is kept.
                try {
                    val versionResponse = MyRetrofitUtils.instance.newService.getScheduleVersion().execute()
                    if (versionResponse.isSuccessful) {
                        val versionJson = versionResponse.body()?.string()
                        if (versionJson != null) {
                            val map = gson.fromJson(versionJson, Map::class.java)
                            // A missing or non-numeric code becomes -1, which is treated as
                            // failure.
                            val code = (map["code"] as? Number)?.toInt() ?: -1
                            if (code == 0) {
                                val data = map["data"] as? Map<*, *>
                                // On a successful answer without a numeric version, 0 is used and
                                // saved.
                                currentVersion = (data?.get("version") as? Number)?.toInt() ?: 0
                                saveLocalVersion(context, tableId, currentVersion)
                            }
                        }
                    }
                } catch (_: Exception) {
                }

                // localVersion carries the server's version when it was fetched above, otherwise
                // the stored one.
                val request = SyncUploadRequest(
                    localVersion = currentVersion,
                    courses = courses,
                    deviceInfo = getDeviceInfo(context),
                    appVersion = getAppVersionName(context)
                )

                val json = gson.toJson(request)
                val body = RequestBody.create(JSON_MEDIA_TYPE, json)

                // The upload is asynchronous, so the surrounding try only covers errors raised
                // before enqueue; the callback reports its own outcomes.
                MyRetrofitUtils.instance.newService.uploadSchedule(body).enqueue(object : retrofit2.Callback<okhttp3.ResponseBody> {
                    override fun onResponse(call: retrofit2.Call<okhttp3.ResponseBody>, response: retrofit2.Response<okhttp3.ResponseBody>) {
                        // For non-2xx responses body() is null, so this path falls through to the
                        // HTTP-code toast rather than the server's message.
                        val responseStr = response.body()?.string()
                        if (response.isSuccessful && responseStr != null) {
                            try {
                                val map = gson.fromJson(responseStr, Map::class.java)
                                val code = (map["code"] as? Number)?.toInt() ?: -1
                                if (code == 0) {
                                    val data = map["data"] as? Map<*, *>
                                    val newVersion = (data?.get("version") as? Number)?.toInt() ?: 0
                                    // The version returned by the upload replaces the stored one,
                                    // so the next upload starts from it.
                                    saveLocalVersion(context, tableId, newVersion)
                                    Handler(Looper.getMainLooper()).post {
                                        Toasty.success(context, "同步成功~").show()
                                    }
                                } else {
                                    // The server's message is shown when it is a string; otherwise
                                    // a generic failure text is used.
                                    val msg = (map["message"] as? String) ?: "同步失败"
                                    Handler(Looper.getMainLooper()).post {
                                        Toasty.error(context, msg).show()
                                    }
                                }
                            } catch (e: Exception) {
                                Handler(Looper.getMainLooper()).post {
                                    Toasty.error(context, "同步解析失败: ${e.message}").show()
                                }
                            }
                        } else {
                            Handler(Looper.getMainLooper()).post {
                                Toasty.error(context, "同步失败: ${response.code()}").show()
                            }
                        }
                    }

                    // Called for transport failures such as no connection or timeout, not for HTTP
                    // error codes.
                    override fun onFailure(call: retrofit2.Call<okhttp3.ResponseBody>, t: Throwable) {
                        Handler(Looper.getMainLooper()).post {
                            Toasty.error(context, "网络错误: ${t.message}").show()
                        }
                    }
                })

            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    Toasty.error(context, "同步异常: ${e.message}").show()
                }
            }
        }
    }

    /**
     * Nothing local is read before the pull; tableId only selects where the version and the
     * imported rows go.
     */
    fun syncDown(context: Context, tableId: Int) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                MyRetrofitUtils.instance.newService.pullSchedule().enqueue(object : retrofit2.Callback<okhttp3.ResponseBody> {
                    override fun onResponse(call: retrofit2.Call<okhttp3.ResponseBody>, response: retrofit2.Response<okhttp3.ResponseBody>) {
                        // The answer is handled off the main thread: the import may wait for the database.
                        GlobalScope.launch(Dispatchers.IO) {
                            // Reading the body string does network I/O, which is why it sits
                            // inside this IO coroutine.
                            val responseStr = response.body()?.string()
                            if (response.isSuccessful && responseStr != null) {
                                try {
                                    val map = gson.fromJson(responseStr, Map::class.java)
                                    val code = (map["code"] as? Number)?.toInt() ?: -1
                                    if (code == 0) {
                                        val data = map["data"] as? Map<*, *>
                                        val version = (data?.get("version") as? Number)?.toInt() ?: 0
                                        val coursesRaw = data?.get("courses") as? List<*>

                                        // The version is stored before the courses are parsed, so
                                        // it is updated even when the list is empty or its
                                        // conversion below throws.
                                        saveLocalVersion(context, tableId, version)

                                        if (coursesRaw != null && coursesRaw.isNotEmpty()) {
                                            val type = object : TypeToken<List<SyncCourseItem>>() {}.type
                                            // The raw list of maps is serialised again and parsed
                                            // with a TypeToken to get typed SyncCourseItem
                                            // objects.
                                            val courses: List<SyncCourseItem> = gson.fromJson(gson.toJson(coursesRaw), type)
                                            // importFromSync blocks this coroutine until the
                                            // database write finishes, so the success toast
                                            // follows the import.
                                            importFromSync(context, tableId, courses)
                                            Handler(Looper.getMainLooper()).post {
                                                Toasty.success(context, "拉取成功~").show()
                                            }
                                        } else {
                                            Handler(Looper.getMainLooper()).post {
                                                Toasty.info(context, "云端无课程数据").show()
                                            }
                                        }
                                    } else {
                                        val msg = (map["message"] as? String) ?: "拉取失败"
                                        Handler(Looper.getMainLooper()).post {
                                            Toasty.error(context, msg).show()
                                        }
                                    }
                                } catch (e: Exception) {
                                    Handler(Looper.getMainLooper()).post {
                                        Toasty.error(context, "解析失败: ${e.message}").show()
                                    }
                                }
                            } else {
                                Handler(Looper.getMainLooper()).post {
                                    Toasty.error(context, "拉取失败: ${response.code()}").show()
                                }
                            }
                        }
                    }

                    override fun onFailure(call: retrofit2.Call<okhttp3.ResponseBody>, t: Throwable) {
                        Handler(Looper.getMainLooper()).post {
                            Toasty.error(context, "网络错误: ${t.message}").show()
                        }
                    }
                })

            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    Toasty.error(context, "拉取异常: ${e.message}").show()
                }
            }
        }
    }

    /**
     * groupBy keeps first-appearance order, so ids run from 1 in that order: items named A, B, A
     * give course A with id 1 and two details, and course B with id 2.
     */
    private fun importFromSync(context: Context, tableId: Int, courses: List<SyncCourseItem>) {
        val db = AppDatabase.getDatabase(context)
        val courseDao = db.courseDao()

        val courseBeans = mutableListOf<CourseBaseBean>()
        val detailBeans = mutableListOf<CourseDetailBean>()

        var index = 1
        val grouped = courses.groupBy { it.courseName }

        for ((courseName, items) in grouped) {
            val first = items.first()
            // Only the first item of each group sets the course colour; an empty colorTag gets the
            // default.
            val color = first.colorTag.ifEmpty { "#7C90C7" }
            courseBeans.add(CourseBaseBean(index, courseName, color, tableId))
            for (item in items) {
                // step turns the inclusive range back into a length, the reverse of syncUp:
                // sections 3 to 4 give step 2.
                detailBeans.add(
                    CourseDetailBean(
                        id = index,
                        day = item.weekDay,
                        room = item.classroom,
                        teacher = item.teacher,
                        startNode = item.startSection,
                        step = item.endSection - item.startSection + 1,
                        startWeek = item.startWeek,
                        endWeek = item.endWeek,
                        type = item.weekType,
                        tableId = tableId
                    )
                )
            }
            index++
        }

        // When no courses were grouped, the DAO is not called; runBlocking lets this
        // non-suspending function wait for the suspending DAO call, and its callers are already on
        // IO threads.
        if (courseBeans.isNotEmpty()) {
            kotlinx.coroutines.runBlocking {
                courseDao.importFromSync(courseBeans, detailBeans)
            }
        }
    }

    /**
     * Uploads only when the active network is Wi-Fi; otherwise, or on any error, it does nothing
     * and shows no toast.
     */
    fun autoSync(context: Context, tableId: Int) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                val info = cm.activeNetworkInfo
                if (info != null && info.type == android.net.ConnectivityManager.TYPE_WIFI) {
                    // syncUp starts its own coroutine, so this one ends right after the call.
                    syncUp(context, tableId)
                }
            } catch (_: Exception) {
            }
        }
    }
}
