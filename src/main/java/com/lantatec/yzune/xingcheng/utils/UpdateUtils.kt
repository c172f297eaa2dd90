/*
 * Stateless helpers for the app-update flow. They read the installed version code, name and
 * channel and compare version codes. They turn an update-check JSON reply into an UpdateInfoBean
 * and check a downloaded file against its MD5. They also place downloads in a public folder and
 * hand the APK to the system installer. tranOldData separately removes a legacy stored key.
 */
package com.lantatec.yzune.xingcheng.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.lantatec.yzune.xingcheng.bean.ReleaseNotes
import com.lantatec.yzune.xingcheng.bean.UpdateInfoBean
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object UpdateUtils {
    const val API_BASE_URL = "https://auth.service.example/api/"


    fun getVersionCode(context: Context): Int {
        val pm = context.packageManager
        val packInfo = pm.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode packs versionCodeMajor into its high 32 bits, and toInt keeps only
            // the low 32 bits.
            packInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packInfo.versionCode
        }
    }

    fun getVersionName(context: Context): String {
        val pm = context.packageManager
        val packInfo = pm.getPackageInfo(context.packageName, 0)
        return packInfo.versionName
    }

    fun getChannel(context: Context): String {
        try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // If the manifest has no meta-data, metaData is null; the resulting exception is
            // caught below and yields "unknown".
            return appInfo.metaData.getString("CHANNEL", "unknown") ?: "unknown"
        } catch (e: Exception) {
            return "unknown"
        }
    }

    fun isNewerVersion(currentCode: Int, latestCode: Int): Boolean {
        // The comparison is strict, so equal codes mean no update.
        return latestCode > currentCode
    }

    fun isBelowMinSupport(currentCode: Int, minSupportVersion: Int): Boolean {
        // A minimum of 0 or less means no minimum: current 5 with minimum 7 gives true, and with
        // minimum 0 gives false.
        if (minSupportVersion <= 0) return false
        return currentCode < minSupportVersion
    }

    /** 解析新 API 的更新响应，仅当 code==0 且 data.hasUpdate==true 时返回 UpdateInfoBean */
    fun parseUpdateResponse(json: String): UpdateInfoBean? {
        return try {
            val gson = Gson()
            // Gson parses untyped JSON numbers as Double, which is why numeric fields are read as
            // Number and then converted.
            val topMap = gson.fromJson(json, Map::class.java)
            // A missing or non-numeric code ends parsing with null.
            val code = (topMap["code"] as? Number)?.toInt() ?: return null
            if (code != 0) return null
            val data = topMap["data"] as? Map<*, *> ?: return null
            // A missing hasUpdate counts as false, so the reply is treated as "no update".
            val hasUpdate = data["hasUpdate"] as? Boolean ?: false
            if (!hasUpdate) return null

            val rnMap = data["releaseNotes"] as? Map<*, *>
            // releaseNotes is null when the key is absent; when it is present, a missing title
            // becomes "" and content may stay null.
            val releaseNotes = if (rnMap != null) {
                ReleaseNotes(
                    title = rnMap["title"] as? String ?: "",
                    content = rnMap["content"] as? String
                )
            } else null

            // Missing fields take defaults: strategyType "full", numbers 0, strings "", and
            // publishTime null.
            UpdateInfoBean(
                hasUpdate = hasUpdate,
                forceUpdate = data["forceUpdate"] as? Boolean ?: false,
                strategyType = data["strategyType"] as? String ?: "full",
                isSilent = data["isSilent"] as? Boolean ?: false,
                grayScale = data["grayScale"] as? Boolean ?: false,
                latestVersionCode = (data["latestVersionCode"] as? Number)?.toInt() ?: 0,
                latestVersionName = data["latestVersionName"] as? String ?: "",
                downloadUrl = data["downloadUrl"] as? String ?: "",
                fileSize = (data["fileSize"] as? Number)?.toLong() ?: 0L,
                md5 = data["md5"] as? String ?: "",
                minSupportVersion = (data["minSupportVersion"] as? Number)?.toInt() ?: 0,
                releaseNotes = releaseNotes,
                publishTime = data["publishTime"] as? String
            )
        } catch (e: Exception) {
            // Malformed JSON also returns null, so callers cannot tell a parse failure from "no
            // update".
            null
        }
    }

    // 计算文件的 MD5
    fun calculateFileMD5(filePath: String): String {
        return try {
            val file = File(filePath)
            // A missing file gives "", the same result as a read error.
            if (!file.exists()) return ""
            val md = MessageDigest.getInstance("MD5")
            // The file is hashed in 8 KB chunks, so it is never held in memory whole.
            val buffer = ByteArray(8192)
            val fis = FileInputStream(file)
            var len = 0
            // read returns -1 at end of file, and also stores each chunk's length in len before
            // the check.
            while (fis.read(buffer).also { len = it } != -1) {
                md.update(buffer, 0, len)
            }
            fis.close()
            val digest = md.digest()
            // Each byte becomes two lowercase hex digits, giving a 32-character string that can be
            // compared with the md5 field.
            digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    fun installApk(context: Context, filePath: String) {
        val file = File(filePath)
        // A missing file makes this a silent no-op.
        if (!file.exists()) return

        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority packageName + ".fileprovider" has to match the provider declared in
            // the manifest.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )
            // Lets the installer read the content URI without holding storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(
                Uri.fromFile(file),
                "application/vnd.android.package-archive"
            )
        }

        // NEW_TASK lets this start from a non-activity context.
        context.startActivity(intent)
    }

    /**
     * Downloads go into a xingcheng_update folder under the public Downloads directory, which is
     * created if it is missing.
     */
    fun getDownloadDir(): File {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "xingcheng_update"
        )
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun tranOldData(context: Context) {
        try {
            val prefer = context.getPrefer()
            val course = prefer.getString("course", null)
            // The legacy "course" key is removed only when it holds a non-empty value, and any
            // exception is swallowed.
            if (!course.isNullOrEmpty()) {
                prefer.edit().remove("course").apply()
            }
        } catch (e: Exception) {
            // 忽略异常
        }
    }
}
