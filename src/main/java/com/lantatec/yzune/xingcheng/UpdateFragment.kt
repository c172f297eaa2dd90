/*
 * Shows an update dialog for the app and can download and install the new package. newInstance
 * packs an UpdateInfoBean and a force flag into the arguments, onCreate reads them back, and
 * onViewCreated fills in the version texts and release notes and wires the buttons. Tapping the
 * update button either installs an already downloaded APK whose MD5 matches or queues a
 * DownloadManager request to a fixed file. A main-thread Handler then polls that download by
 * downloadId every 500 ms and verifies and installs the file on success. onDestroyView removes
 * every pending Handler callback and unregisters the receiver.
 */
package com.lantatec.yzune.xingcheng

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.BaseDialogFragment
import com.google.android.material.button.MaterialButton
import com.lantatec.yzune.xingcheng.bean.UpdateInfoBean
import com.lantatec.yzune.xingcheng.utils.UpdateUtils
import es.dmoral.toasty.Toasty
import java.io.File

class UpdateFragment : BaseDialogFragment() {

    /**
     * When true, the dialog cannot be cancelled, the close control is hidden and the force hint is
     * shown.
     */
    private var isForceMode = false
    private lateinit var updateInfo: UpdateInfoBean
    /**
     * Stays -1 until enqueue returns an id, and the polling query filters on this value.
     */
    private var downloadId: Long = -1
    /**
     * Bound to the main looper so the polling runnable runs on the UI thread and may change views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        @JvmStatic
        fun newInstance(arg: UpdateInfoBean, force: Boolean = false) = UpdateFragment().apply {
            arguments = Bundle().apply {
                putParcelable("updateInfo", arg)
                putBoolean("forceUpdate", force)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_update
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            updateInfo = args.getParcelable("updateInfo")!!
            isForceMode = args.getBoolean("forceUpdate", false)
        }
        // Runs after the arguments are read, so force mode also blocks back-press and
        // outside-touch dismissal.
        isCancelable = !isForceMode
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view?.findViewById<AppCompatTextView>(R.id.tv_old_version)?.text = "当前版本：${UpdateUtils.getVersionName(context!!.applicationContext)}"
        this.view?.findViewById<AppCompatTextView>(R.id.tv_new_version)?.text = "最新版本：${updateInfo.latestVersionName}"

        // Worked cases: title "A" and content "B" give "A\nB", title "A" with null content gives
        // "A", and an empty title with content "B" gives "B". Null releaseNotes fall back to the
        // default prompt.
        val info = updateInfo.let {
            it.releaseNotes?.let { notes ->
                val title = notes.title
                val content = notes.content ?: ""
                if (title.isNotEmpty() && content.isNotEmpty()) {
                    "$title\n$content"
                } else {
                    title.ifEmpty { content }
                }
            } ?: "发现新版本，建议尽快更新"
        }
        this.view?.findViewById<AppCompatTextView>(R.id.tv_info)?.text = info

        // Both branches set both views, so the result does not depend on the visibility defaults
        // in the layout.
        if (isForceMode) {
            this.view?.findViewById<AppCompatTextView>(R.id.tv_force_hint)?.visibility = View.VISIBLE
            this.view?.findViewById<AppCompatTextView>(R.id.ib_close)?.visibility = View.GONE
        } else {
            this.view?.findViewById<AppCompatTextView>(R.id.tv_force_hint)?.visibility = View.GONE
            this.view?.findViewById<AppCompatTextView>(R.id.ib_close)?.visibility = View.VISIBLE
        }

        this.view?.findViewById<MaterialButton>(R.id.tv_visit)?.text = "立即更新"

        this.view?.findViewById<MaterialButton>(R.id.tv_visit)?.setOnClickListener {
            startDownload()
        }
        this.view?.findViewById<AppCompatTextView>(R.id.ib_close)?.setOnClickListener {
            dismiss()
        }

        // Paired with the unregister call in onDestroyView.
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        context?.registerReceiver(downloadReceiver, filter)
    }

    private fun startDownload() {
        val downloadUrl = updateInfo.downloadUrl
        // With an empty URL, nothing is queued and the button stays enabled.
        if (downloadUrl.isEmpty()) {
            Toasty.error(context!!.applicationContext, "下载链接为空").show()
            return
        }

        // The poll's success branch rebuilds this same name, so the two expressions must stay
        // identical.
        val fileName = "xingcheng_${updateInfo.latestVersionName}.apk"
        val targetFile = File(UpdateUtils.getDownloadDir(), fileName)

        // Reuse an already downloaded package when its checksum matches
        if (targetFile.exists() && updateInfo.md5.isNotEmpty()) {
            val localMd5 = UpdateUtils.calculateFileMD5(targetFile.absolutePath)
            // With an empty md5, no reuse is attempted, and an existing file is always deleted and
            // downloaded again.
            if (localMd5 == updateInfo.md5) {
                UpdateUtils.installApk(context!!, targetFile.absolutePath)
                return
            }
        }
        // A package not reused above would block the download to the same file
        targetFile.delete()

        // Metered and roaming networks are allowed, so the download also proceeds on mobile data.
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setTitle("星程课表更新")
            .setDescription("正在下载 v${updateInfo.latestVersionName}...")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(targetFile))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val downloadManager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Stored before polling starts because the query built in pollDownloadProgress reads it.
        downloadId = downloadManager.enqueue(request)

        // Disabling the button stops a second tap from queueing a parallel download. Only the
        // failure and checksum-mismatch paths enable it again.
        view?.findViewById<MaterialButton>(R.id.tv_visit)?.isEnabled = false
        view?.findViewById<MaterialButton>(R.id.tv_visit)?.text = "下载中..."

        pollDownloadProgress(downloadManager)
    }

    // Checks the download status every 500 ms until it finishes or fails
    private fun pollDownloadProgress(dm: DownloadManager) {
        // Built once and reused on every pass of the runnable.
        val query = DownloadManager.Query().setFilterById(downloadId)
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The cursor is closed after each pass. If no row comes back, the runnable does
                // not repost, so polling ends.
                dm.query(query)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        when (status) {
                            // This branch does not repost the runnable, so polling stops here.
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                view?.findViewById<MaterialButton>(R.id.tv_visit)?.text = "安装中..."
                                val fileName = "xingcheng_${updateInfo.latestVersionName}.apk"
                                val targetFile = File(UpdateUtils.getDownloadDir(), fileName)
                                // With an empty md5, the file is installed without any checksum
                                // check.
                                if (targetFile.exists() && updateInfo.md5.isNotEmpty()) {
                                    val localMd5 = UpdateUtils.calculateFileMD5(targetFile.absolutePath)
                                    // A mismatching file is deleted and the button is enabled
                                    // again, so the next tap starts a fresh download.
                                    if (localMd5 != updateInfo.md5) {
                                        Toasty.error(context!!.applicationContext, "文件校验失败，请重新下载").show()
                                        view?.findViewById<MaterialButton>(R.id.tv_visit)?.isEnabled = true
                                        view?.findViewById<MaterialButton>(R.id.tv_visit)?.text = "重新下载"
                                        targetFile.delete()
                                        return
                                    }
                                }
                                if (targetFile.exists()) {
                                    UpdateUtils.installApk(context!!, targetFile.absolutePath)
                                }
                            }
                            // Polling stops, and a tap on the enabled button runs startDownload
                            // again from the start.
                            DownloadManager.STATUS_FAILED -> {
                                Toasty.error(context!!.applicationContext, "下载失败").show()
                                view?.findViewById<MaterialButton>(R.id.tv_visit)?.isEnabled = true
                                view?.findViewById<MaterialButton>(R.id.tv_visit)?.text = "重试下载"
                            }
                            DownloadManager.STATUS_RUNNING -> {
                                val total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                val downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                // A total of 0 or less means the size is not known yet. The label
                                // is then left as it is, but polling continues.
                                if (total > 0) {
                                    // The product is computed in Long. For example, 3,000,000 of
                                    // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
                                    val progress = (downloaded * 100 / total).toInt()
                                    view?.findViewById<MaterialButton>(R.id.tv_visit)?.text = "下载中... $progress%"
                                }
                                handler.postDelayed(this, 500)
                            }
                            // Waiting states are polled again with the same 500 ms delay.
                            DownloadManager.STATUS_PENDING, DownloadManager.STATUS_PAUSED -> {
                                handler.postDelayed(this, 500)
                            }
                        }
                    }
                }
            }
        }, 500)
    }

    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (id == downloadId) {
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            context?.unregisterReceiver(downloadReceiver)
        } catch (e: Exception) {
        }
        // Passing null removes every pending runnable, which stops polling after the view is gone.
        // The queued download itself is not removed from DownloadManager here.
        handler.removeCallbacksAndMessages(null)
    }
}
