/*
 * Holds one photo or video record: its remote URLs, its local file location and its upload state,
 * packed so Android can pass it between components as a Parcelable. writeToParcel writes the
 * fields in a fixed order. The Parcel constructor, reached through CREATOR, reads them back in
 * that same order, so the two must always change together. Nullable Long fields travel as a
 * presence flag followed by the value, and both enums travel as their constant names.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.evsatro.cloudikelog.Logger

import java.util.Locale

data class PhotoItem(
    val id: Long,
    val isMyOwn: Boolean,
    val backendId: String?,
    val userId: Long?,
    val createdAt: Long, //timestamp
    val updatedAt: Long?, //timestamp

    val description: String?,
    val mediaType: MediaType,

    val width: Int,
    val height: Int,

    val selfUrl: String?,
    val previewUrl: String?,
    val thumbSmallUrl: String?,
    val thumbMiddleUrl: String?,
    val contentUrl: String?,

    val size: Long,
    val checkSum: String?,
    val localPath: String?,
    val localUri: Uri?,

    val uploadStatus: UploadStatus
) : Parcelable {

    enum class MediaType {
        PHOTO, VIDEO;
        companion object {
            /**
             * Matching is case-insensitive, so "video" or "Video" both give VIDEO; any other
             * string is logged and falls back to PHOTO instead of throwing.
             */
            fun fromString(str: String): MediaType {
                return when (str.uppercase(Locale.ROOT)) {
                    "VIDEO" -> VIDEO
                    "PHOTO" -> PHOTO
                    else -> {
                        Logger.main().e("PhItem", "Error converting string '${str.uppercase()}' to media type constant")
                        PHOTO
                    }
                }
            }
        }
    }

    /**
     * Each read mirrors the matching write in writeToParcel, one field at a time. An int 0 before
     * userId or updatedAt means null, and then no long follows. valueOf throws if a stored enum
     * name is not a constant, and !! throws on a null string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readInt() != 0,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readLong(),
        parcel.readLong(),
        if (parcel.readInt() == 0) null else parcel.readLong(),
        description = parcel.readString(),
        mediaType = MediaType.valueOf(parcel.readString()!!),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(PhotoItem::class.java.classLoader),
        UploadStatus.valueOf(parcel.readString()!!)
    )

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeInt(if (isMyOwn) 1 else 0)
        out.writeString(backendId)
        // Writes flag 1 and then the value, or only 0. For example, userId 42 writes 1 and then
        // 42, while null writes just 0.
        if (userId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(userId)
        }
        out.writeLong(createdAt)
        if (updatedAt == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(updatedAt)
        }
        out.writeString(description)
        out.writeString(mediaType.name)
        out.writeInt(width)
        out.writeInt(height)
        out.writeString(selfUrl)
        out.writeString(previewUrl)
        out.writeString(thumbSmallUrl)
        out.writeString(thumbMiddleUrl)
        out.writeString(contentUrl)
        out.writeLong(size)
        out.writeString(checkSum)
        out.writeString(localPath)
        // localUri is nullable; writeParcelable accepts null and readParcelable reads it back as
        // null.
        out.writeParcelable(localUri, flags)
        out.writeString(uploadStatus.name)
    }

    override fun describeContents(): Int = 0

    /**
     * Android looks up this companion under the name CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<PhotoItem> {
        override fun createFromParcel(input: Parcel): PhotoItem = PhotoItem(input)
        override fun newArray(size: Int): Array<PhotoItem?> = arrayOfNulls(size)
    }

    enum class UploadStatus {
        PENDING, UPLOADING, DONE, ERROR
    }

}
