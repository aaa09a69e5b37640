/*
 * Pairs a month's timestamp with its photo count and parcels them as a long then an int, which the
 * nested Creator behind CREATOR reads back in that order.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class MonthSectionInfo(
    val timestamp: Long,
    val photoCount: Int,
) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(timestamp)
        out.writeInt(photoCount)
    }

    class Creator : Parcelable.Creator<MonthSectionInfo> {
        override fun newArray(size: Int) = arrayOfNulls<MonthSectionInfo>(size)
        override fun createFromParcel(parcel: Parcel) = MonthSectionInfo(
            parcel.readLong(), parcel.readInt()
        )
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
