/*
 * Robolectric tests for the in-app update flow and the startup report. Each update test sets a
 * release on api, signs in a new user, starts ScheduleActivity and waits for the fragment tagged
 * "update". It then checks the fragment's texts, its close button, whether it can be dismissed,
 * the download handed to DownloadManager, and the install intent that follows. Robolectric's
 * DownloadManager transfers nothing, so download writes the file itself and marks the request
 * done. The @After reset keeps a leftover release from making later tests show an update.
 */
package com.lantatec.yzune.xingcheng.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.lantatec.yzune.xingcheng.*
import com.lantatec.yzune.xingcheng.bean.UpdateInfoBean
import com.lantatec.yzune.xingcheng.schedule.ScheduleActivity
import com.lantatec.yzune.xingcheng.utils.*
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    companion object {
        @BeforeClass @JvmStatic fun startApi() { api }
    }

    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Passed to setRelease in the first test, so the file that download writes matches the
     * release; the second test writes other bytes instead.
     */
    private val apk = "apk bytes".toByteArray()

    /** No release newer than the app's own version 1 is left for other tests. */
    @After fun noRelease() = api.setRelease(1, "1.0.0", "", "", false, 0, ByteArray(0))

    private fun startWithUpdate(): Pair<ScheduleActivity, UpdateFragment> {
        // Makes a new user on each call, since the second test starts two activities.
        val email = "upd${System.nanoTime()}@example.com"
        api.addUser(email, "pw123456", "u", "U")
        UserManager.saveLogin(app, api.issueToken(email), "u", "U", email, "")
        val activity = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
        // The fragment appears only once the update check has answered, so the test polls for its
        // tag.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("update") != null }
        return activity to activity.supportFragmentManager.findFragmentByTag("update") as UpdateFragment
    }

    private fun UpdateFragment.text(id: Int) = requireView().findViewById<TextView>(id)

    /** Clicks 立即更新, writes [bytes] where the download was sent and lets it finish. */
    private fun download(fragment: UpdateFragment, bytes: ByteArray): DownloadManager.Request {
        // tv_visit is the download button; clicking it enqueues a request with DownloadManager.
        fragment.text(R.id.tv_visit).performClick()
        val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The click's download is read as the first row of the query. Its id leads to the request
        // that holds the uri and destination the app chose.
        val request = shadowOf(dm).getRequest(dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID)) })
        // Nothing is fetched, so the bytes are written at the destination path by hand.
        File(shadowOf(request).destination.path!!).writeBytes(bytes)
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        // Advancing the main looper by 600 ms lets the app's handling of the finished download run
        // before the test looks at its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return request
    }

    @Test
    fun newerReleaseIsShownDownloadedAndInstalled() {
        api.setRelease(2, "1.1.0", "新功能", "修复若干问题", false, 0, apk)
        val (activity, fragment) = startWithUpdate()
        assertEquals("当前版本：1.0.0", fragment.text(R.id.tv_old_version).text.toString())
        assertEquals("最新版本：1.1.0", fragment.text(R.id.tv_new_version).text.toString())
        // Release notes are the title and content joined by a newline.
        assertEquals("新功能\n修复若干问题", fragment.text(R.id.tv_info).text.toString())
        // The release is not forced and the app is not below a minimum version, so the close
        // button shows.
        assertEquals(View.VISIBLE, fragment.text(R.id.ib_close).visibility)

        val request = download(fragment, apk)
        // The download URL is the base URL with /api/ replaced by /files/, and the file is named
        // from versionCode 2.
        assertEquals(api.baseUrl().replace("/api/", "/files/release-2.apk"), shadowOf(request).uri.toString())
        // The saved file name comes from versionName, here 1.1.0.
        assertTrue(shadowOf(request).destination.path!!.endsWith("/Download/xingcheng_update/xingcheng_1.1.0.apk"))

        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        val uri = install.data.toString()
        assertTrue(uri, uri.startsWith("content://com.lantatec.yzune.xingcheng.fileprovider/") && uri.endsWith("/xingcheng_1.1.0.apk"))
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun forcedUpdateBadDownloadAndEmptyLink() {
        api.setRelease(2, "1.1.0", "t", null, true, 0, apk)
        // A forced release hides the close button.
        assertEquals(View.GONE, startWithUpdate().second.text(R.id.ib_close).visibility)

        api.setRelease(3, "1.2.0", "t", null, false, 2, apk)   // the app's 1 is below 2
        val (activity, fragment) = startWithUpdate()
        assertEquals(View.GONE, fragment.text(R.id.ib_close).visibility)
        // A minimum version above the app's also makes the dialog impossible to dismiss.
        assertFalse(fragment.isCancelable)
        val request = download(fragment, "tampered".toByteArray())
        // When the bytes do not match, the file is deleted, the button offers a retry and stays
        // enabled, a toast explains, and no install starts.
        assertFalse(File(shadowOf(request).destination.path!!).exists())
        assertEquals("重新下载", fragment.text(R.id.tv_visit).text.toString())
        assertTrue(fragment.text(R.id.tv_visit).isEnabled)
        assertEquals("文件校验失败，请重新下载", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // Built without a downloadUrl, so the click must stop at the empty-link toast.
        val noLink = UpdateFragment.newInstance(UpdateInfoBean(hasUpdate = true, latestVersionCode = 4, latestVersionName = "1.3.0"))
        noLink.show(activity.supportFragmentManager, "empty")
        // show commits the fragment asynchronously; idling the main looper creates its view before
        // requireView is used.
        ShadowLooper.idleMainLooper()
        noLink.text(R.id.tv_visit).performClick()
        assertEquals("下载链接为空", ShadowToast.getTextOfLatestToast())

        // A package left by an earlier download, with no checksum to reuse it by, makes way for the new one.
        val stale = File(UpdateUtils.getDownloadDir(), "xingcheng_1.4.0.apk").apply { writeBytes("old".toByteArray()) }
        // No md5 is given and the URL is only the base URL. The file name matches the stale one
        // because it is built from versionName 1.4.0.
        val noMd5 = UpdateFragment.newInstance(UpdateInfoBean(hasUpdate = true, latestVersionCode = 5, latestVersionName = "1.4.0", downloadUrl = api.baseUrl()))
        noMd5.show(activity.supportFragmentManager, "noMd5")
        ShadowLooper.idleMainLooper()
        noMd5.text(R.id.tv_visit).performClick()
        assertFalse(stale.exists())
    }

    @Test
    fun startUpCountsReportsOnceADayAndDropsOldData() {
        // Waiting for this preference, then checking that the newest report carries this device's
        // id, ties the first startup to its report.
        waitUntil { app.getPrefer().contains("last_activity_report_date") }
        assertTrue(api.reports().last().contains(MyRetrofitUtils.instance.getDeviceId(app)))
        val reports = api.reports().size; val count = api.count()
        // A course entry is planted as leftover old data for the second start to remove.
        app.getPrefer().edit().putString("course", "old table").apply()

        app.onCreate()   // a second start the same day
        // The rising count shows the second start has reached the server; the sleep and the idle
        // let any report it might send arrive too.
        waitUntil { api.count() > count }
        Thread.sleep(300); ShadowLooper.idleMainLooper()
        // On the same day, no new report is added, and the old course preference has been removed.
        assertEquals(reports, api.reports().size)
        assertFalse(app.getPrefer().contains("course"))
    }
}
