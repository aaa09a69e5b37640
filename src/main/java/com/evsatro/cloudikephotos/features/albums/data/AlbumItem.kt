/*
 * Describes one album with its covers, sharing state, photo count and timestamps, and flattens it
 * into an Android Parcel by hand. Two nested enums map backend strings to constants without regard
 * to letter case. writeToParcel and CREATOR.createFromParcel must move the fields in exactly the
 * same order, with a count before the cover list and a 1/0 marker before each nullable nested
 * value.
 */
package com.evsatro.cloudikephotos.features.albums.data

import android.os.Parcel
import android.os.Parcelable
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import java.util.Locale
import kotlinx.parcelize.parcelableCreator

data class AlbumItem(
    val id: String,
    val isMyOwn: Boolean,
    val covers: List<PhotoItem>,
    val createdAt: Long,
    val updatedAt: Long,
    val description: String?,
    val type: AlbumType,
    val smartAlgorithm: SmartAlgorithm?,
    val isShared: Boolean,
    val isSharedForEdit: Boolean,
    val sharedLinkItem: SharedLinkItem?,
    val photoCount: Int,
    val firstPhotoCreatedAt: Long,
    val lastPhotoCreatedAt: Long
) : Parcelable {

    /**
     * Each constant holds the lowercase string the backend uses for it.
     */
    enum class AlbumType(val backendType: String) {
        UNKNOWN(""), SIMPLE("simple"), SMART("smart"), SHARED("shared"), HIDDEN_SHARED("hidden_shared"), TEMP("tmp"), HIDDEN("hidden");

        companion object {
            /**
             * Lowercases the input with Locale.ROOT so matching does not depend on the device
             * locale, e.g. "SMART" gives SMART; a string matching no constant gives UNKNOWN
             * instead of throwing.
             */
            fun fromBackendType(str: String): AlbumType {
                val type = str.lowercase(Locale.ROOT)
                for (item in AlbumType.values()) {
                    if (type == item.backendType) {
                        return item
                    }
                }
                return UNKNOWN
            }
        }
    }

    enum class SmartAlgorithm(val value: String) {
        SEASONS("seasons");

        companion object {
            /**
             * Same case-insensitive lookup, but an unrecognized name gives null rather than a
             * fallback constant.
             */
            fun fromValue(algorithmName: String): SmartAlgorithm? {
                val value = algorithmName.lowercase(Locale.ROOT)
                for (item in SmartAlgorithm.values()) {
                    if (value == item.value) {
                        return item
                    }
                }
                return null
            }
        }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int = 0

    /**
     * Field order here is the wire format; any change must be mirrored in createFromParcel or
     * every later field is read misaligned.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(if (isMyOwn) 1 else 0)
        // The length prefix tells the reader how many PhotoItem records follow; two covers write
        // 2, then two records.
        dest.writeInt(covers.size)
        covers.forEach { it.writeToParcel(dest, flags) }
        dest.writeLong(createdAt)
        dest.writeLong(updatedAt)
        dest.writeString(description)
        // Writes the enum name, not backendType, so the reader can restore it with valueOf.
        dest.writeString(type.name)
        // smartAlgorithm — nullable
        if (smartAlgorithm != null) {
            dest.writeInt(1)
            dest.writeString(smartAlgorithm.name)
        } else dest.writeInt(0)
        dest.writeInt(if (isShared) 1 else 0)
        dest.writeInt(if (isSharedForEdit) 1 else 0)
        // sharedLinkItem — nullable
        if (sharedLinkItem != null) {
            dest.writeInt(1)
            sharedLinkItem.writeToParcel(dest, flags)
        } else dest.writeInt(0)
        dest.writeInt(photoCount)
        dest.writeLong(firstPhotoCreatedAt)
        dest.writeLong(lastPhotoCreatedAt)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AlbumItem> = object : Parcelable.Creator<AlbumItem> {
            override fun createFromParcel(source: Parcel): AlbumItem {
                // Each read must match writeToParcel step for step, including the presence
                // markers.
                val id = source.readString()!!
                val isMyOwn = source.readInt() != 0
                val coversCount = source.readInt()
                val covers = ArrayList<PhotoItem>(coversCount)
                repeat(coversCount) { covers.add(PhotoItem.CREATOR.createFromParcel(source)) }
                val createdAt = source.readLong()
                val updatedAt = source.readLong()
                val description = source.readString()
                // valueOf throws IllegalArgumentException if the stored name matches no constant.
                val type = AlbumType.valueOf(source.readString()!!)
                // A marker of 0 means no name string follows, so nothing extra is read.
                val smartAlgorithm = if (source.readInt() != 0)
                    SmartAlgorithm.valueOf(source.readString()!!) else null
                val isShared = source.readInt() != 0
                val isSharedForEdit = source.readInt() != 0
                val sharedLinkItem = if (source.readInt() != 0)
                    // The SharedLinkItem creator is looked up through parcelableCreator.
                    parcelableCreator<SharedLinkItem>().createFromParcel(source) else null
                val photoCount = source.readInt()
                val firstPhotoCreatedAt = source.readLong()
                val lastPhotoCreatedAt = source.readLong()

                return AlbumItem(
                    id, isMyOwn, covers, createdAt, updatedAt, description, type, smartAlgorithm,
                    isShared, isSharedForEdit, sharedLinkItem, photoCount,
                    firstPhotoCreatedAt, lastPhotoCreatedAt
                )
            }

            // Parcelable.Creator requires this for array allocation; entries start as null.
            override fun newArray(size: Int): Array<AlbumItem?> = arrayOfNulls(size)
        }
    }


}
