/*
 * Holds one member of a family together with a role. It parcels its five fields in a fixed order,
 * which the nested Creator behind CREATOR reads back in the same order.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale

data class FamilyMemberItem(
    var id: String,
    var name: String = "",
    var userId: Long = 0L,
    var familyId: String = "",
    var role: Role = Role.VIEWER,
) : Parcelable {

    enum class Role(val backendType: String) {
        OWNER("owner"),
        MEMBER("member"),
        VIEWER("viewer");

        companion object {
            /**
             * Matching ignores case through Locale.ROOT lowercasing, so "Owner" gives OWNER, and
             * any unknown text such as "admin" falls back to VIEWER.
             */
            fun fromBackendType(str: String): Role {
                val lowerType = str.lowercase(Locale.ROOT)
                return values().find { it -> lowerType == it.backendType } ?: VIEWER
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        out.writeLong(userId)
        out.writeString(familyId)
        // Writes the enum constant name rather than backendType, because createFromParcel restores
        // the role with Role.valueOf, which throws on any other text.
        out.writeString(role.name)
    }

    class Creator : Parcelable.Creator<FamilyMemberItem> {
        override fun newArray(size: Int) = arrayOfNulls<FamilyMemberItem>(size)

        override fun createFromParcel(parcel: Parcel) = FamilyMemberItem(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readString()!!,
            Role.valueOf(parcel.readString()!!),
        )
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
