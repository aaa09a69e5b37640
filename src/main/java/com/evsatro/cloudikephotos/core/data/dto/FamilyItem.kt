/*
 * Carries a family record's fields and lets Android pass it between components through Parcel.
 * writeToParcel flattens each field in a fixed order, and the nested Creator, reached through the
 * static CREATOR field, reads them back in that same order.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class FamilyItem(
    var id: String,
    var name: String = "",
    var ownerId: Long = 0L,
    var isOpened: Boolean = false,
    var sharedUserId: Long = 0L,
    var createdAt: Long = 0L,
    var updatedAt: Long = 0L,
    var inviteHash: String? = null,
    var inviteExpiresAt: Long? = null,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        out.writeLong(ownerId)
        // isOpened is sent as the int 1 or 0, and createFromParcel treats any nonzero int as true.
        out.writeInt(if (isOpened) 1 else 0)
        out.writeLong(sharedUserId)
        out.writeLong(createdAt)
        out.writeLong(updatedAt)
        out.writeString(inviteHash)
        // A nullable Long needs a presence flag: a lone 0 means null, while a 1 is followed by the
        // expiry value.
        if (inviteExpiresAt == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(inviteExpiresAt!!)
        }
    }

    class Creator : Parcelable.Creator<FamilyItem> {
        override fun newArray(size: Int) = arrayOfNulls<FamilyItem>(size)

        /**
         * id and name are asserted non-null with !!, so a parcel holding null there throws.
         */
        override fun createFromParcel(parcel: Parcel) = FamilyItem(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readInt() != 0,
            parcel.readLong(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readLong(),
        )
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
