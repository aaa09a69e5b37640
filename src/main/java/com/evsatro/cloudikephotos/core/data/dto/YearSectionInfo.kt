/*
 * Holds one year's timestamp with its list of month sections, and implements Parcelable by hand.
 * writeToParcel writes the timestamp, then the month count, then each month in list order. CREATOR
 * must read them back in exactly that order.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class YearSectionInfo(
    val timestamp: Long,
    val monthSections: List<MonthSectionInfo>
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(timestamp)
        with(monthSections) {
            // The count lets createFromParcel know how many MonthSectionInfo records follow; a
            // zero count restores an empty list.
            out.writeInt(size)
            forEach { it.writeToParcel(out, flags) }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<YearSectionInfo> = object : Parcelable.Creator<YearSectionInfo> {

            override fun createFromParcel(parcel: Parcel): YearSectionInfo {
                return YearSectionInfo(
                    timestamp = parcel.readLong(),
                    monthSections = mutableListOf<MonthSectionInfo>().also { list ->
                        repeat(parcel.readInt()) {
                            list.add(MonthSectionInfo.CREATOR.createFromParcel(parcel))
                        }
                    }
                )
            }

            override fun newArray(size: Int): Array<YearSectionInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
