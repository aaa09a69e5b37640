package com.evsatro.cloudikephotos.core.data.internaldto

import android.content.ContentUris

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.SharedLinkEntity
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem

/**
 * An album with its photo links and, if present, its shared link.
 */
data class AlbumKitDto(
    val album: AlbumEntity,
    val content: List<PhotoToAlbumDto>,
    val sharedLink: SharedLinkEntity?
) {
    fun toAlbumItem(): AlbumItem {
        // Only cover photos that have both master and attribute records are shown
        val content = content.filter {
            // Rows with any other status are dropped even when their photo data is complete.
            it.photoToAlbum.status == PhotoToAlbumEntity.Status.COVER.value
        }.mapNotNull { dto ->
            val p = dto.photoWithAttribute?.photo
            val a = dto.photoWithAttribute?.attribute
            if (p != null && a != null) {
                // isMyOwn follows album ownership rather than the photo, and uploadStatus is
                // always DONE. localUri stays null when fileLocalId is null or the media type
                // maps to no container.
                PhotoItem(
                    p.autoId,
                    isMyOwn = album.isMyOwn,
                    backendId = p.backendId,
                    userId = p.userId,
                    createdAt = p.createdOrigAt,
                    updatedAt = p.updatedAt,
                    description = p.description,
                    mediaType = PhotoItem.MediaType.fromString(a.mediaType),
                    width = a.width,
                    height = a.height,
                    selfUrl = p.selfUrl,
                    previewUrl = p.previewUrl,
                    thumbSmallUrl = p.thumbSmallUrl,
                    thumbMiddleUrl = p.thumbMiddleUrl,
                    contentUrl = p.contentUrl,
                    size = a.size,
                    checkSum = a.checksum,
                    localPath = a.filePath,
                    localUri = a.fileLocalId?.let { id ->
                        LocalMediaTypeContainer.fromEntityMediaTypeStr(a.mediaType)
                            ?.mediaUri
                            ?.let { ContentUris.withAppendedId(it, id) }
                    },
                    uploadStatus = PhotoItem.UploadStatus.DONE,
                )
            } else
                null
        }
        // isShared is false when shareLink (the album's share, as OperationFetchSharedLink reads it) is
        // null or blank; set_share comes with every album the user may share. A null smartAlgorithm is passed on
        // as an empty string.
        return AlbumItem(
            id = album.id,
            isMyOwn = album.isMyOwn,
            covers = ArrayList(content),
            createdAt = album.createdAt,
            updatedAt = album.updatedAt,
            description = album.description,
            type = AlbumItem.AlbumType.fromBackendType(album.type),
            smartAlgorithm = AlbumItem.SmartAlgorithm.fromValue(album.smartAlgorithm ?: ""),
            isShared = !album.shareLink.isNullOrBlank(),
            isSharedForEdit = when (sharedLink) {
                // Without a shared link record the album's stored flag is used; otherwise only
                // ALLOW_EDITING permission counts as editable.
                null -> album.isSharedForEdit
                else -> sharedLink.permission == SharedLinkItem.Permission.ALLOW_EDITING.value
            },
            sharedLinkItem = sharedLink?.toSharedLinkItem(),
            photoCount = album.photoCount,
            firstPhotoCreatedAt = album.firstPhotoCreatedAt,
            lastPhotoCreatedAt = album.lastPhotoCreatedAt,
        )
    }
}
