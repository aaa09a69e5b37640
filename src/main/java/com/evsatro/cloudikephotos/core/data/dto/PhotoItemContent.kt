/*
 * Describes one stored file's name, MIME type, size, checksum and optional data URL, and carries
 * it across Android components as a Parcelable by writing and reading the five fields in one fixed
 * order.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class PhotoItemContent(
    val fileName: String,
    val mimeType: String,
    val size: Long,
    val checkSum: String,
    val dataUrl: String?
) : Parcelable {

    /**
     * Reads in the same order as writeToParcel. The first three strings use !!, so a null there
     * throws; only dataUrl may be null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()
    )

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(fileName)
        out.writeString(mimeType)
        out.writeLong(size)
        out.writeString(checkSum)
        out.writeString(dataUrl)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PhotoItemContent> {
        override fun createFromParcel(input: Parcel): PhotoItemContent = PhotoItemContent(input)
        override fun newArray(size: Int): Array<PhotoItemContent?> = arrayOfNulls(size)
    }

}
