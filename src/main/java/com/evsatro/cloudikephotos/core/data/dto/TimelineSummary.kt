/*
 * Carries an optional cover photo and counts of photos, videos and trashed items, and parcels them
 * by hand in a fixed order.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class TimelineSummary(
    val cover: PhotoItem?,
    val photoCount: Int,
    val videoCount: Int,
    val trashCount: Int,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A leading 1 or 0 marks whether cover data follows, so a null cover takes up only one int
        // and the reader knows whether to call PhotoItem's creator.
        if (cover != null) {
            parcel.writeInt(1)
            cover.writeToParcel(parcel, flags)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(photoCount)
        parcel.writeInt(videoCount)
        parcel.writeInt(trashCount)
    }

    companion object CREATOR : Parcelable.Creator<TimelineSummary> {
        override fun createFromParcel(parcel: Parcel): TimelineSummary {
            var v = parcel.readInt()
            // Any nonzero flag means cover data follows. The three counts are read after it, in
            // the same order they were written.
            val vCover = if (v == 0) null else PhotoItem.createFromParcel(parcel)
            val vPhotoCount = parcel.readInt()
            val vVideoCount = parcel.readInt()
            val vTrashCount = parcel.readInt()
            return TimelineSummary(vCover, vPhotoCount, vVideoCount, vTrashCount)
        }

        override fun newArray(size: Int): Array<TimelineSummary?> {
            return arrayOfNulls(size)
        }
    }
}
