/*
 * Snapshot of upload progress: whether it is uploading or paused, the reasons holding it back, and
 * the photo counts, stored as a hand-written Parcelable. Enums are written by constant name, and
 * the reason list is prefixed with its size so the reader knows how many names to read.
 */
package com.evsatro.cloudikephotos.core.upload.data

import android.os.Parcel
import android.os.Parcelable

data class UploadStatus(
    val status: Status,
    val reasons: List<Reason>,
    val totalPhotos: Int,
    val photosLeft: Int,
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Write order is status name, reason count, each reason name, total photos, then photos left;
     * createFromParcel reads in the same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(status.name)
        writeInt(reasons.size)
        reasons.forEach {
            writeString(it.name)
        }
        writeInt(totalPhotos)
        writeInt(photosLeft)
    }

    enum class Status {
        UPLOADING,
        PAUSED,
    }

    enum class Reason {
        BACKEND_NOT_READ,
        LOCAL_GALLERY_1ST_CHUNK_NOT_READ,
        COMPETITION_NOT_FINISHED,
        ANOTHER_APP_INSTALLED,
        AUTO_UPLOAD_DISABLED,
        STORAGE_PERMISSION_NOT_GRANTED,
        NO_CONNECTION,
        NO_CONNECTION_WIFI,
        CONNECTION_ROAMING,
        LOW_BATTERY,
        LOW_CLOUD_STORAGE,
        TOKEN_EXPIRED,
        CERT_PINNING_FAILED,
        LOGGING_OUT,
    }

    companion object {
        internal fun default() = UploadStatus(
            Status.PAUSED,
            listOf(Reason.LOGGING_OUT),
            0,
            0
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<UploadStatus> {
            override fun createFromParcel(parcel: Parcel): UploadStatus =
                with(parcel) {
                    UploadStatus(
                        Status.valueOf(readString()!!),
                        run {
                            val size = readInt()
                            ArrayList<Reason>(size).apply {
                                repeat(size) {
                                    add(Reason.valueOf(parcel.readString()!!))
                                }
                            }
                        },
                        readInt(),
                        readInt()
                    )
                }

            override fun newArray(size: Int): Array<UploadStatus?> =
                arrayOfNulls(size)
        }
    }
}
