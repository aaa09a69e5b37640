/*
 * Holds the upload settings and implements Parcelable by hand. writeToParcel and
 * CREATOR.createFromParcel must keep the same field order, and booleans are written as ints.
 * default_ supplies a configuration with every feature disabled.
 */
package com.evsatro.cloudikephotos.core.upload.data

import android.os.Parcel
import android.os.Parcelable

data class UploadConfiguration(
    val isAutoUploadEnabled: Boolean,
    val is3gUploadEnabled: Boolean,
    val isRoamingUploadEnabled: Boolean,
    val minBatteryLevel: Float,
    val isVideoUploadEnabled: Boolean,
    val videoUploadPriority: Float,
    val maxRetryCount: Int,
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Booleans are written as 1 or 0, and the reader treats any nonzero int as true. A new field
     * must be added at the same position in createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (isAutoUploadEnabled) 1 else 0)
        out.writeInt(if (is3gUploadEnabled) 1 else 0)
        out.writeInt(if (isRoamingUploadEnabled) 1 else 0)
        out.writeFloat(minBatteryLevel)
        out.writeInt(if (isVideoUploadEnabled) 1 else 0)
        out.writeFloat(videoUploadPriority)
        out.writeInt(maxRetryCount)
    }

    companion object {
        /**
         * Auto upload, mobile data, roaming and video all start off with zero retries. A zero
         * minBatteryLevel never triggers LOW_BATTERY in the battery analyzer for any non-negative
         * level.
         */
        fun default_(): UploadConfiguration = UploadConfiguration(
            isAutoUploadEnabled = false,
            is3gUploadEnabled = false,
            isRoamingUploadEnabled = false,
            minBatteryLevel = 0f,
            isVideoUploadEnabled = false,
            videoUploadPriority = 0.5f,
            maxRetryCount = 0,
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<UploadConfiguration> {

            // Reads fields in exactly the order they were written; a mismatch would shift every
            // later field.
            override fun createFromParcel(parcel: Parcel): UploadConfiguration = UploadConfiguration(
                isAutoUploadEnabled = parcel.readInt() != 0,
                is3gUploadEnabled = parcel.readInt() != 0,
                isRoamingUploadEnabled = parcel.readInt() != 0,
                minBatteryLevel = parcel.readFloat(),
                isVideoUploadEnabled = parcel.readInt() != 0,
                videoUploadPriority = parcel.readFloat(),
                maxRetryCount = parcel.readInt(),
            )

            override fun newArray(size: Int): Array<UploadConfiguration?> =
                arrayOfNulls(size)
        }
    }
}
