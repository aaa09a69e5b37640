/*
 * A plain suggestion whose fields are fixed to empty strings and zero timestamps. Parceling writes
 * a single int, and reading takes one int and returns a new empty instance.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

open class SuggestionItem : SuggestionItemBase, Parcelable {
    override val id: String = ""
    override val name: String = ""
    override val createdAt: Long = 0
    override val updatedAt: Long = 0
    override val subType: String = ""
    override val lang: String = ""

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The one int written here matches the one int that createFromParcel reads, which keeps the
     * parcel position in step for the data that follows.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<SuggestionItem> {
        override fun createFromParcel(parcel: Parcel): SuggestionItem {
            parcel.readInt().apply {
                // The when has only an else branch, so any value read produces a fresh default
                // item.
                when (this) {
                    else -> return SuggestionItem()
                }
            }
        }

        override fun newArray(size: Int): Array<SuggestionItem?> {
            return arrayOfNulls(size)
        }
    }
}
