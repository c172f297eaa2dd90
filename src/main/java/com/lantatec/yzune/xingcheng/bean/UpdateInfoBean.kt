/*
 * Carries the result of an update check as an immutable value that Android can pass between
 * components through a Parcel. writeToParcel writes the fields in a fixed order, and
 * CREATOR.createFromParcel reads them back in that same order, so adding, removing or reordering a
 * field means changing both sides together. Booleans travel as ints (1 or 0), and the nullable
 * nested ReleaseNotes is preceded by a presence flag.
 */
package com.lantatec.yzune.xingcheng.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 更新信息数据类
 */
data class UpdateInfoBean(
    /** 是否有更新 */
    val hasUpdate: Boolean = false,
    /** 是否强制更新 */
    val forceUpdate: Boolean = false,
    /** 更新策略类型 */
    val strategyType: String = "full",
    /** 是否默默更新(后台更新) */
    val isSilent: Boolean = false,
    /** 是否灰度发布 */
    val grayScale: Boolean = false,
    /** 最新版本号 */
    val latestVersionCode: Int = 0,
    /** 最新版本名称 */
    val latestVersionName: String = "",
    /** 下载链接 */
    val downloadUrl: String = "",
    /** 文件大小 */
    val fileSize: Long = 0,
    /** 文件MD5值 */
    val md5: String = "",
    /** 最小支持的版本号 */
    val minSupportVersion: Int = 0,
    /** 更新说明 */
    val releaseNotes: ReleaseNotes? = null,
    /** 发布时间 */
    val publishTime: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UpdateInfoBean> = object : Parcelable.Creator<UpdateInfoBean> {
            override fun createFromParcel(parcel: Parcel): UpdateInfoBean {
                // Each read must match the corresponding write in writeToParcel; the non-null
                // strings use !!, so a null read there throws NullPointerException.
                return UpdateInfoBean(
                    hasUpdate = parcel.readInt() != 0,
                    forceUpdate = parcel.readInt() != 0,
                    strategyType = parcel.readString()!!,
                    isSilent = parcel.readInt() != 0,
                    grayScale = parcel.readInt() != 0,
                    latestVersionCode = parcel.readInt(),
                    latestVersionName = parcel.readString()!!,
                    downloadUrl = parcel.readString()!!,
                    fileSize = parcel.readLong(),
                    md5 = parcel.readString()!!,
                    minSupportVersion = parcel.readInt(),
                    // 前置标记位: 0 表示 null
                    releaseNotes = if (parcel.readInt() == 0) null else ReleaseNotes.CREATOR.createFromParcel(parcel),
                    publishTime = parcel.readString()
                )
            }

            // The framework uses this for typed arrays; every slot starts as null until filled.
            override fun newArray(size: Int): Array<UpdateInfoBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (hasUpdate) 1 else 0)
        parcel.writeInt(if (forceUpdate) 1 else 0)
        parcel.writeString(strategyType)
        parcel.writeInt(if (isSilent) 1 else 0)
        parcel.writeInt(if (grayScale) 1 else 0)
        parcel.writeInt(latestVersionCode)
        parcel.writeString(latestVersionName)
        parcel.writeString(downloadUrl)
        parcel.writeLong(fileSize)
        parcel.writeString(md5)
        parcel.writeInt(minSupportVersion)
        // The flag lets the reader tell null apart from present: 0 means skip, and 1 means
        // ReleaseNotes' own fields follow, which its CREATOR then reads.
        if (releaseNotes == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            releaseNotes.writeToParcel(parcel, flags)
        }
        // Read back without !!, so a null publishTime survives the round trip.
        parcel.writeString(publishTime)
    }
}
