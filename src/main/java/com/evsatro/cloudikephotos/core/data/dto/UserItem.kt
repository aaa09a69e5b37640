/*
 * Holds a user's account details, activity and deletion timestamps, and quota and storage sizes,
 * and parcels all sixteen values one by one. writeToParcel and Creator must keep the same order
 * and types, because a parcel stores no field names. default() builds an instance made of empty
 * strings, zeros and false.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class UserItem(
    val id: Long,
    val name: String,
    val role: String,
    val createdAt: Long,
    val updatedAt: Long,
    val language: String,
    val timeZone: String,
    val region: String,
    val isActive: Boolean,
    val lastLoginAt: Long,
    val lastActivityAt: Long,
    val deletedAt: Long,
    val contentDeletedAt: Long,
    val tenantId: Long,
    val quotaSize: Long,
    val storageSize: Long,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeLong(id)
            // The string fields are non-null, so the reader's !! never fails on data this method
            // wrote, but it throws if the parcel order shifts.
            writeString(name)
            writeString(role)
            writeLong(createdAt)
            writeLong(updatedAt)
            writeString(language)
            writeString(timeZone)
            writeString(region)
            // A Boolean goes into the parcel as the int 1 or 0, and the reader treats any nonzero
            // value as true.
            writeInt(if (isActive) 1 else 0)
            writeLong(lastLoginAt)
            writeLong(lastActivityAt)
            writeLong(deletedAt)
            writeLong(contentDeletedAt)
            writeLong(tenantId)
            writeLong(quotaSize)
            writeLong(storageSize)
        }
    }

    class Creator : Parcelable.Creator<UserItem> {
        override fun createFromParcel(parcel: Parcel): UserItem {
            // Named arguments are evaluated in the order they are written, so the order of these
            // reads is the parcel order and must match writeToParcel.
            return UserItem(
                id = parcel.readLong(),
                name = parcel.readString()!!,
                role = parcel.readString()!!,
                createdAt = parcel.readLong(),
                updatedAt = parcel.readLong(),
                language = parcel.readString()!!,
                timeZone = parcel.readString()!!,
                region = parcel.readString()!!,
                isActive = parcel.readInt() != 0,
                lastLoginAt = parcel.readLong(),
                lastActivityAt = parcel.readLong(),
                deletedAt = parcel.readLong(),
                contentDeletedAt = parcel.readLong(),
                tenantId = parcel.readLong(),
                quotaSize = parcel.readLong(),
                storageSize = parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<UserItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserItem> = Creator()

        /**
         * The arguments are positional and follow the constructor order: id, then name, role,
         * timestamps, locale strings, isActive = false, and zeros for the remaining timestamps,
         * tenantId, quotaSize and storageSize.
         */
        fun default() = UserItem(0, "", "", 0, 0, "", "", "",
            false, 0, 0, 0, 0,
            0, 0, 0)
    }

}
