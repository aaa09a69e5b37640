/*
 * Holds a label suggestion, supplying the properties declared by SuggestionItem, and flattens them
 * to a Parcel as four strings followed by two longs. The nested Creator behind CREATOR reads them
 * back in that order.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class LabelSuggestionItem(
    override val id: String,
    override val name: String,
    override val subType: String,
    override val lang: String,
    override val createdAt: Long,
    override val updatedAt: Long,
) : SuggestionItem() {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        out.writeString(subType)
        out.writeString(lang)
        out.writeLong(createdAt)
        out.writeLong(updatedAt)
    }

    class Creator : Parcelable.Creator<LabelSuggestionItem> {
        override fun newArray(size: Int) = arrayOfNulls<LabelSuggestionItem>(size)

        /**
         * Each string property is non-null, so every readString result is asserted with !!. Any
         * reordering must happen here and in writeToParcel together.
         */
        override fun createFromParcel(parcel: Parcel) = LabelSuggestionItem(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readLong(),
        )
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
