/*
 * Holds one collaborator of a shared link and makes it Parcelable by hand. Its six fields are
 * written as strings in a fixed order, and the companion creator reads them back in that same
 * order.
 */
package com.evsatro.cloudikephotos.features.share.data

import android.os.Parcel
import android.os.Parcelable

data class CollaboratorItem(
    val id: String,
    val createdAt: String,
    val updatedAt: String,
    val phoneOrEmail: String,
    val permission: SharedLinkItem.Permission,
    val firstOpenedAt: String? = null
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<CollaboratorItem> {
        override fun createFromParcel(source: Parcel): CollaboratorItem {
            return with(source) {
                // Reads must match the write order. The first five values use !!, so a null there
                // throws. Only firstOpenedAt may come back null.
                CollaboratorItem(
                    readString()!!, readString()!!, readString()!!, readString()!!,
                    SharedLinkItem.Permission.valueOf(readString()!!), readString()
                )
            }
        }

        override fun newArray(size: Int): Array<CollaboratorItem?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(id)
            writeString(createdAt)
            writeString(updatedAt)
            writeString(phoneOrEmail)
            // The permission is stored by enum name and rebuilt with valueOf, so an unknown name
            // throws when it is read back.
            writeString(permission.name)
            writeString(firstOpenedAt)
        }
    }
}
