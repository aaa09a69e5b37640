/*
 * Parcelable face record pairing a faceId with a list of Int coordinates.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * coordinates defaults to an empty list when it is omitted.
 */
@Parcelize
data class FaceItem(
    val faceId: String,
    val coordinates: List<Int> = emptyList(),
) : Parcelable {
    /**
     * Zero declares no file descriptors in the parcel.
     */
    override fun describeContents() = 0
}
