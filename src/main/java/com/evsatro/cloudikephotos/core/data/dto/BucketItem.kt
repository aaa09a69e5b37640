/*
 * Parcelable bucket record holding an id, path, name and an enabled flag.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class BucketItem(
    val id: String,
    val path: String,
    val name: String,
    val isEnabled: Boolean
) : Parcelable {
    /**
     * Returns 0, meaning the parcel holds no file descriptors.
     */
    override fun describeContents() = 0
}
