/*
 * Converts a flat timeline row into a PhotoItem. It builds a content Uri for a file with a local
 * id and cleans every URL with excludeJwt. It also folds the stored upload status string into
 * PhotoItem's smaller set of statuses. toPhotoItem is a pure conversion and shares no state.
 */
package com.evsatro.cloudikephotos.core.data.internaldto

import android.content.ContentUris
import android.net.Uri

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.core.utils.excludeJwt

data class TimelineItemDto(
    val id: Long,
    val isMyOwn: Boolean,
    val backendId: String?,
    val userId: Long?,
    val createdOrigAt: Long,
    val updatedAt: Long?,
    val description: String?,
    val mediaType: String,
    val width: Int,
    val height: Int,
    val selfUrl: String?,
    val previewUrl: String?,
    val smallUrl: String?,
    val middleUrl: String?,
    val contentUrl: String?,
    val size: Long,
    val checkSum: String,
    val localPath: String?,
    val fileLocalId: Long?,
    val uploadStatus: String?,
) {
    fun toPhotoItem(): PhotoItem {
        val fileId = fileLocalId
        // With no local file id, uri stays null and no lookup by media type is made.
        val uri: Uri? = if (fileId == null) null else {
            // An unrecognised media type string, or one with no mediaUri, also gives a null uri
            // instead of failing.
            LocalMediaTypeContainer.fromEntityMediaTypeStr(mediaType)?.mediaUri?.let {
                // Appends the id as the last path segment, so a collection Uri ending in /media
                // with id 42 becomes .../media/42.
                ContentUris.withAppendedId(
                    it, fileId
                )
            }
        }
        // The URL fields go through excludeJwt only when non-null, so null URLs stay null.
        return PhotoItem(
            id,
            isMyOwn,
            backendId,
            userId,
            createdOrigAt,
            updatedAt,
            description,
            PhotoItem.MediaType.fromString(mediaType),
            width,
            height,
            selfUrl?.excludeJwt(),
            previewUrl?.excludeJwt(),
            smallUrl?.excludeJwt(),
            middleUrl?.excludeJwt(),
            contentUrl?.excludeJwt(),
            size,
            checkSum,
            localPath,
            uri,
            when (uploadStatus) {
                // Matches are by enum name, so the stored string must equal a name exactly.
                // PENDING and INTERRUPTED both show as pending.
                PhotoMasterEntity.UploadStatus.PENDING.name,
                PhotoMasterEntity.UploadStatus.INTERRUPTED.name,
                -> PhotoItem.UploadStatus.PENDING
                // Both in-progress stages, UPLOADING and CONFIRMING, show as a single uploading
                // state.
                PhotoMasterEntity.UploadStatus.UPLOADING.name,
                PhotoMasterEntity.UploadStatus.CONFIRMING.name,
                -> PhotoItem.UploadStatus.UPLOADING
                PhotoMasterEntity.UploadStatus.DONE.name -> PhotoItem.UploadStatus.DONE
                // Both error kinds become ERROR. Any other value, null included, reaches else and
                // throws IllegalStateException.
                PhotoMasterEntity.UploadStatus.ERROR.name,
                PhotoMasterEntity.UploadStatus.PERMANENT_ERROR.name,
                -> PhotoItem.UploadStatus.ERROR
                else -> error("Unknown upload status $uploadStatus")
            },
        )
    }
}
