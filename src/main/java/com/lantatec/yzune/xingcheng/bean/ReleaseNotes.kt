/*
 * Release note with a title and optional content. It is made Parcelable by hand so it can travel
 * in an Intent or Bundle.
 */
package com.lantatec.yzune.xingcheng.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 更新说明
 */
data class ReleaseNotes(
    val title: String,
    val content: String?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReleaseNotes> = object : Parcelable.Creator<ReleaseNotes> {
            override fun createFromParcel(parcel: Parcel): ReleaseNotes {
                // Fields are read in the order writeToParcel writes them; title was written
                // non-null, so the !! holds for such parcels, while content may come back null.
                return ReleaseNotes(
                    title = parcel.readString()!!,
                    content = parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<ReleaseNotes?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0

    /** Written in the order createFromParcel reads. */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(content)
    }
}
