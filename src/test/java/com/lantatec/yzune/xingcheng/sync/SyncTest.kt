/*
 * Robolectric tests that drive schedule sync from ScheduleActivity's menu and check both sides:
 * what api reports for the user (version and courses), and what Room table 1 and
 * ScheduleSyncManager's local version hold. Each test signs in a new user and fills table 1 before
 * it builds the activity, so both are in place when the activity is created. waitUntil then polls
 * until the background sync shows its toast or value. Emails are unique per test, so server-side
 * numbers seen by one test are not touched by another. Table 1 is shared, and each call to table
 * resets it.
 */
package com.lantatec.yzune.xingcheng.sync

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lantatec.yzune.xingcheng.AppDatabase
import com.lantatec.yzune.xingcheng.R
import com.lantatec.yzune.xingcheng.api
import com.lantatec.yzune.xingcheng.bean.CourseBaseBean
import com.lantatec.yzune.xingcheng.bean.CourseDetailBean
import com.lantatec.yzune.xingcheng.schedule.ScheduleActivity
import com.lantatec.yzune.xingcheng.utils.UserManager
import com.lantatec.yzune.xingcheng.waitUntil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    companion object {
        /**
         * Reading api here runs its setup once, before any test in the class builds an activity.
         */
        @BeforeClass @JvmStatic fun startApi() { api }
    }

    /**
     * These are getters, so each use asks RuntimeEnvironment and AppDatabase afresh instead of
     * keeping an instance from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val dao get() = AppDatabase.getDatabase(app).courseDao()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** A new user of the stand-in, signed in. */
    private fun signIn(): String {
        // nanoTime keeps each email unique, so the versions and courses asserted later belong to
        // this test's user alone.
        val email = "sync-${System.nanoTime()}@test.cn"
        api.addUser(email, "secret1", "sync", "Sync")
        // Storing the issued token as the login makes the activity's sync requests act for this
        // user.
        UserManager.saveLogin(app, api.issueToken(email), "sync", "Sync", email, "")
        return email
    }

    /** Table 1 in Room holds one slot (Monday+i, sections 1-2, room A{i}01) per name. */
    private fun table(vararg names: String) = runBlocking(Dispatchers.IO) {
        // Both bases and details of table 1 are emptied first, so a second call replaces the rows
        // instead of adding to them; uploadBranches relies on this when it goes from table() to
        // table("概率论").
        dao.deleteBasesOfTables(listOf(1))
        dao.deleteDetailsOfTables(listOf(1))
        // Ids run from 1. For table("高等数学", "大学英语"), the second name gets id 2 and room A101, and
        // its 1, 2 section pair comes back from the server as startSection 1, endSection 2, on
        // weekDay 2.
        dao.importFromSync(names.mapIndexed { i, n -> CourseBaseBean(i + 1, n, "#5B8FF9", 1) },
            names.mapIndexed { i, _ -> CourseDetailBean(i + 1, i + 1, "A${i}01", "T$i", 1, 2, 1, 16, 0, 1) })
    }

    /**
     * setup() takes the activity through create, start and resume, so work it begins on launch,
     * such as the automatic upload in autoUploadOnWifiOnly, is triggered by this call.
     */
    private fun start() = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()

    private fun ScheduleActivity.menu(row: String) {
        findViewById<View>(R.id.btn_menu).performClick()
        // The menu dialog's content view holds one card, and its children are taken as TextView
        // rows. first throws if no row has exactly the requested text, and the cast fails if a
        // child is not a TextView.
        val card = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (0 until card.childCount).map { card.getChildAt(it) as TextView }.first { it.text == row }.performClick()
    }

    /**
     * Replaces the shadow ConnectivityManager's active network with a connected one of the given
     * type, so a test can switch between TYPE_MOBILE and TYPE_WIFI before it starts the activity.
     */
    private fun network(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))

    @Test
    fun uploadFromMenu() {
        val email = signIn()
        table("高等数学", "大学英语")
        val activity = start()
        activity.menu("上传课表")
        waitUntil { toast() == "同步成功~" }
        // The first upload for the new user takes the server from version 0 to 1, and the same
        // number is stored locally for table 1.
        assertEquals(1, api.version(email))
        assertEquals(1, ScheduleSyncManager.getLocalVersion(activity, 1))
        val courses = api.courses(email)
        assertEquals(listOf("高等数学", "大学英语"), courses.map { it["courseName"] })
        // courses[1] is the second name (i = 1), so it has room A101 on day 2 in sections 1-2;
        // numbers come back as Long, hence 2L, 1L and 2L.
        assertEquals(listOf("A101", 2L, 1L, 2L), courses[1].let { listOf(it["classroom"], it["weekDay"], it["startSection"], it["endSection"]) })
    }

    @Test
    fun pullFromMenu() {
        val email = signIn()
        table("旧课")
        fun item(name: String, day: Int, room: String) = mapOf<String, Any>("courseName" to name, "teacher" to "王",
            "classroom" to room, "weekDay" to day, "startSection" to 3, "endSection" to 4, "weekType" to 0,
            "startWeek" to 1, "endWeek" to 16, "location" to "", "colorTag" to "#FF0000")
        // The server holds version 5 and three slots, two of them named 物理; after the pull, the
        // local 旧课 must be gone.
        api.setCourses(email, listOf(item("物理", 1, "B201"), item("化学", 2, "C301"), item("物理", 4, "B202")), 5)
        val activity = start()
        // Another write holds the database: the UI thread must not wait for it while the pull imports.
        val held = CountDownLatch(1); val release = CountDownLatch(1)
        // Beginning a write transaction and holding it until release, or for at most 8 s, keeps
        // the database locked.
        Thread { AppDatabase.getDatabase(app).openHelper.writableDatabase.run { beginTransaction(); held.countDown(); release.await(8, TimeUnit.SECONDS); endTransaction() } }.start()
        // Waiting here ensures the lock is taken before the menu click.
        held.await()
        val asked = System.currentTimeMillis()
        activity.menu("拉取课表")
        waitUntil { ScheduleSyncManager.getLocalVersion(activity, 1) == 5 }
        // The local version must reach 5 within 6 s while the lock is still held. That is under
        // the 8 s the holding thread waits, so a pull that blocked on the lock fails here.
        assertTrue(System.currentTimeMillis() - asked < 6000)
        // The import can write only after the lock is dropped, and the success toast follows.
        release.countDown()
        waitUntil { toast() == "拉取成功~" }
        val (bases, details) = runBlocking(Dispatchers.IO) { dao.getCourseBaseBeanOfTable(1) to dao.getDetailOfTable(1) }
        // Slots sharing a name become one base: 物理 and 化学 get ids 1 and 2, and 旧课 no longer
        // exists.
        assertEquals(listOf(1 to "物理", 2 to "化学"), bases.sortedBy { it.id }.map { it.id to it.courseName })
        // Sorted by day, the three slots keep their rooms and point at the merged base ids; both
        // 物理 slots, on days 1 and 4, use id 1.
        assertEquals(listOf(Triple(1, 1, "B201"), Triple(2, 2, "C301"), Triple(1, 4, "B202")),
            details.sortedBy { it.day }.map { Triple(it.id, it.day, it.room) })
        // startSection 3 and endSection 4 map to startNode 3 and a step of 2 (4 - 3 + 1) for every
        // slot.
        assertEquals(listOf(3 to 2), details.map { it.startNode to it.step }.distinct())
        assertEquals(5, ScheduleSyncManager.getLocalVersion(activity, 1))
    }

    @Test
    fun autoUploadOnWifiOnly() {
        val email = signIn()
        table("数据结构")
        // On a mobile connection, the started activity must not upload.
        network(ConnectivityManager.TYPE_MOBILE)
        start()
        // The sleep and one pass of waitUntil give an upload, if one had started, time to reach
        // the server before the check that it is still at version 0.
        Thread.sleep(1000)
        waitUntil { true }
        assertEquals(0, api.version(email))
        network(ConnectivityManager.TYPE_WIFI)
        // A second activity on Wi-Fi uploads the same table and takes the server to version 1.
        start()
        waitUntil { toast() == "同步成功~" }
        assertEquals(1, api.version(email))
        assertEquals(listOf("数据结构"), api.courses(email).map { it["courseName"] })
    }

    @Test
    fun syncRecordsFromMenu() {
        val email = signIn()
        table("线性代数")
        val activity = start()
        // The upload is started directly, not through the menu, so the records dialog later shows
        // just this one upload.
        ScheduleSyncManager.syncUp(activity, 1)
        waitUntil { api.version(email) == 1 }
        activity.menu("同步记录")
        lateinit var list: RecyclerView
        // Records load after the dialog opens, so the loop waits until the dialog's first content
        // child is a RecyclerView and keeps it.
        waitUntil {
            val content = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)
            (content.getChildAt(0) as? RecyclerView)?.also { list = it } != null
        }
        // RecyclerView creates item views only during layout, so it is measured and laid out by
        // hand at a fixed 1080x1920 before child 0 is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.adapter!!.itemCount)
        val texts = mutableListOf<String>()
        // Walks depth-first in child order, so texts follow the row's view order.
        fun collect(v: View) {
            if (v is TextView) texts.add(v.text.toString())
            if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(list.getChildAt(0))
        // The upload record reads as type, then the change from v0 to v1, then status; the fourth
        // text only needs to be non-empty.
        assertEquals(listOf("上传", "v0 → v1", "成功"), texts.take(3))
        assertTrue(texts[3].isNotEmpty())
    }

    @Test
    fun uploadBranches() {
        val email = signIn()
        // An empty table 1 must end in the no-sync-needed toast.
        table()
        val activity = start()
        activity.menu("上传课表")
        waitUntil { toast() == "当前课表为空，无需同步" }

        table("概率论")
        // The next upload is made to fail while still answering with status 200. The error toast,
        // version 0 and the empty course list show that nothing was stored.
        api.failNext("v1/schedule/upload", 200)
        activity.menu("上传课表")
        waitUntil { toast() == "服务器错误" }
        assertEquals(0, api.version(email))
        assertEquals(0, api.courses(email).size)

        // The version fetch fails: the upload still goes out, against the local version.
        ScheduleSyncManager.saveLocalVersion(activity, 1, 3)
        api.failNext("v1/schedule/version", 500)
        activity.menu("上传课表")
        waitUntil { toast() == "同步成功~" }
        // Local 3 and server 0 both end as 1: the server counts up from its own 0, and the local
        // version follows it to 1 instead of becoming 4.
        assertEquals(1, api.version(email))
        assertEquals(1, ScheduleSyncManager.getLocalVersion(activity, 1))
    }
}
