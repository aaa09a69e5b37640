/*
 * Parcelable value describing a book, with card counts, optional timestamps and optional links.
 * Each nullable field is written as a presence int, 1 or 0, followed by the value only when it is
 * present. Each Creator reads the fields back in exactly the order they were written.
 */
package com.evsatro.cloudikecontacts.core.data.dto

import android.os.Parcel
import android.os.Parcelable

data class BookItem(
    val id: String,
    val name: String,
    val cardsTotal: Int,
    val cardsDeleted: Int,
    val createdAt: Long?,
    val updatedAt: Long?,
    val links: Links?

) : Parcelable {

    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) = out.run {
        writeString(id)
        writeString(name)
        writeInt(cardsTotal)
        writeInt(cardsDeleted)

        // For example, createdAt null and updatedAt 5 write 0, then 1 and 5L; the reader takes one
        // int per field and reads a long only after a 1.
        createdAt?.let {
            writeInt(1)
            writeLong(it)
        } ?: writeInt(0)

        updatedAt?.let {
            writeInt(1)
            writeLong(it)
        } ?: writeInt(0)

        links?.let {
            writeInt(1)
            // Links is written inline rather than through writeParcelable, so the reader must call
            // Links.CREATOR directly, as no class name is stored in the stream.
            it.writeToParcel(out, flags)
        } ?: writeInt(0)
    }

    class Links(
        val self: String?,
        val uncompletedUpdates: String?
    ) : Parcelable {

        override fun describeContents(): Int = 0
        override fun writeToParcel(out: Parcel, flags: Int) = out.run {
            writeString(self)
            writeString(uncompletedUpdates)
        }

        class Creator : Parcelable.Creator<Links> {
            /**
             * Both strings may come back null, which matches the nullable fields.
             */
            override fun createFromParcel(parcel: Parcel) = parcel.run {
                Links(
                    readString(), readString()
                )
            }

            override fun newArray(size: Int): Array<Links?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Links> = Creator()
        }
    }

    class Creator : Parcelable.Creator<BookItem> {
        override fun createFromParcel(parcel: Parcel) = parcel.run {
            // Arguments are evaluated left to right, which keeps the reads in write order; id and
            // name are asserted non-null because the class declares them that way.
            BookItem(
                readString()!!, readString()!!, readInt(), readInt(),
                if (readInt() == 0) null else readLong(),
                if (readInt() == 0) null else readLong(),
                if (readInt() == 0) null else Links.CREATOR.createFromParcel(this)
            )
        }

        override fun newArray(size: Int): Array<BookItem?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookItem> = Creator()
    }
}
