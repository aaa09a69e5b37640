/*
 * Merges a batch of backend media items into the local timeline database, matching them by backend
 * id and by a content checksum. For each item, updatePhotosFromBackend chooses a checksum. It then
 * does one of four things: updates the stored photo when the backend updatedAt is newer, moves the
 * photo to another attribute row when its checksum changed, merges the item into a local-only
 * photo with the same checksum, or inserts new attribute and photo rows. Photo rows
 * (PhotoMasterEntity) point to attribute rows (PhotoAttrEntity) through attrId. After the loop,
 * unchanged items are flagged as existing in batches, and if links changed the DAO runs two
 * cleanup deletes.
 */
package com.evsatro.cloudikephotos.core.timeline.scanbackend

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.data.dao.TimelineDao
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.core.rest.dto.collectItemIds
import com.evsatro.cloudikephotos.core.utils.CryptoUtil
import java.util.Locale

/**
 * Holds no state besides the log tag. Every database access goes through the TimelineDao the
 * caller passes in.
 */
object BackendScanDaoHelper {

    private const val TAG = "PhBackScanDaoHlp"

    /**
     * Inserts a photo row with upload status PENDING and no backend id, attached to the attribute
     * row whose id arrives as autoId. Its own autoId is 0 before the insert and is replaced by the
     * id that insertPhoto returns.
     */
    private fun createLocalOnlyPhoto(
        isLocal: Boolean,
        item: MediaItemDto,
        autoId: Long,
        timelineDao: TimelineDao
    ): PhotoMasterEntity {
        val photo = PhotoMasterEntity(
            autoId = 0L,
            clientCreatedAt = item.clientData?.createdAt,
            clientModifiedAt = item.clientData?.modifiedAt,
            attrId = autoId,
            createdOrigAt = item.createdOriginal,
            uploadStatus = PhotoMasterEntity.UploadStatus.PENDING.name,
            isMyOwn = isLocal,
        )
        val newIdLng = timelineDao.insertPhoto(photo)
        photo.autoId = newIdLng
        return photo
    }

    // Rewrites album and trash item links to the plain "/photos/items/..." form
    private fun normalizeLink(link: String): String {
        var newLinkStr = link
        // Example: "/photos/albums/5/items/9" gives "/photos" before "/albums/" and "9" after the
        // first "/items/", so the result is "/photos/items/9". Likewise "/photos/trash/items/9"
        // becomes "/photos/items/9". Any other link is returned unchanged.
        if (newLinkStr.startsWith("/photos/albums/")) {
            val itemPart = newLinkStr.substringAfter("/items/")
            val albumPart = newLinkStr.substringBefore("/albums/")
            newLinkStr = "$albumPart/items/$itemPart"
        } else if (newLinkStr.startsWith("/photos/trash/items/")) {
            val itemPart = newLinkStr.substringAfter("/items/")
            val albumPart = newLinkStr.substringBefore("/trash/")
            newLinkStr = "$albumPart/items/$itemPart"
        }
        return newLinkStr
    }

    /**
     * Builds the attribute row from the item, sets the checksum the caller chose, inserts it and
     * stores the generated id, so createPhoto can use it as attrId.
     */
    private fun createPhotoAttr(
        item: MediaItemDto,
        checksum: String,
        timelineDao: TimelineDao
    ): PhotoAttrEntity {
        val photoAttr = item.toPhotoAttrEntity()
        photoAttr.checksum = checksum
        val newIdLng = timelineDao.insertPhotoAttr(photoAttr)
        photoAttr.autoId = newIdLng
        return photoAttr
    }

    /**
     * Trash state comes from isTrash: true gives backendIsExist false, backendTrashIsExist true
     * and isDeleted true; false gives the reverse.
     */
    private fun createPhoto(
        isLocal: Boolean,
        item: MediaItemDto,
        photoAttr: PhotoAttrEntity,
        isTrash: Boolean,
        timelineDao: TimelineDao
    ): PhotoMasterEntity {
        val photo = item.toPhotoEntity(isLocal)
        photo.attrId = photoAttr.autoId
        photo.backendIsExist = !isTrash
        photo.backendTrashIsExist = isTrash
        photo.isDeleted = isTrash
        val newIdLng = timelineDao.insertPhoto(photo)
        photo.autoId = newIdLng
        return photo
    }

    /**
     * Takes the backend-derived values from the item but copies autoId, fileId, filePath,
     * fileLocalId and mimeType from the stored row. This way the defaults that toPhotoAttrEntity
     * puts in those fields never overwrite local-file data.
     */
    private fun updatePhotoAttr(
        photoAttrDbEntity: PhotoAttrEntity,
        photoAttrVarEntity: MediaItemDto,
        checksum: String,
        timelineDao: TimelineDao
    ): PhotoAttrEntity {
        val photoAttrNewEntity = photoAttrVarEntity.toPhotoAttrEntity().apply {
            autoId = photoAttrDbEntity.autoId
            fileId = photoAttrDbEntity.fileId
            filePath = photoAttrDbEntity.filePath
            fileLocalId = photoAttrDbEntity.fileLocalId
            mimeType = photoAttrDbEntity.mimeType
            this.checksum = checksum
        }
        timelineDao.updatePhotoAttr(photoAttrNewEntity)
        return photoAttrNewEntity
    }

    /**
     * Builds a new entity instead of changing the one passed in, keeping its autoId and attrId.
     * The existence flags accumulate: a timeline item sets backendIsExist and keeps the stored
     * trash flag, while a trash item sets backendTrashIsExist and keeps the stored timeline flag.
     */
    private fun updatePhoto(
        isLocal: Boolean,
        photoMasterDbEntity: PhotoMasterEntity,
        item: MediaItemDto,
        isTrash: Boolean,
        timelineDao: TimelineDao
    ): PhotoMasterEntity {
        val photoMasterNewEntity =
            item.toPhotoEntity(isLocal).apply {
                autoId = photoMasterDbEntity.autoId
                attrId = photoMasterDbEntity.attrId
                backendIsExist = if (!isTrash) {
                    true
                } else photoMasterDbEntity.backendIsExist
                backendTrashIsExist = if (!isTrash) {
                    photoMasterDbEntity.backendTrashIsExist
                } else true
                isDeleted = isTrash
            }
        timelineDao.updatePhoto(photoMasterNewEntity)
        return photoMasterNewEntity
    }

    /**
     * Processes items one by one in list order. isTrash says whether the batch came from the trash
     * listing, which selects the flags that updatePhoto, createPhoto and the final existence
     * marking set.
     */
    fun updatePhotosFromBackend(
        isLocal: Boolean,
        itemList: List<MediaItemDto>,
        isTrash: Boolean,
        timelineDao: TimelineDao,
    ) {
        // Collects autoIds of photos whose updatedAt equals the stored value. These only need
        // their existence flag set, which is done in batches after the loop.
        val existenceIds = mutableListOf<Long>()

        // Set whenever a photo may have gained or changed its attribute link. Only then do the
        // cleanup deletes at the end run.
        var isMainTimelineUpdated = false

        val beforeLinksUpdate = System.currentTimeMillis()
        itemList.forEach { item ->
            Logger.main().v(TAG, "Start processing backend item: $item")

            // Order of preference: the item checksum, then the client-data checksum, then the
            // backend id as a last resort. The chosen string is used both for comparison and as
            // the stored checksum.
            val checksum: String = if (CryptoUtil.isChecksumValid(item.checksum)) {
                item.checksum!!
            } else if (CryptoUtil.isChecksumValid(item.clientData?.checksum)) {
                Logger.main()
                    .v(
                        TAG,
                        "Item ${item.id} checksum is invalid: '${item.checksum}', " +
                                "using client-data checksum: '${item.clientData?.checksum}'"
                    )
                item.clientData?.checksum!!
            } else {
                Logger.main()
                    .v(
                        TAG,
                        "Both ${item.id} item and client-data checksums are invalid, using id ${item.id}"
                    )
                item.id
            }

            val photoDto = timelineDao.getPhotoWithChecksumByBackendId(item.id)
            if (photoDto != null) {
                // A missing stored updatedAt counts as 0, so any positive backend updatedAt is
                // treated as newer.
                val existingUpdatedAt = photoDto.photo.updatedAt ?: 0L

                if (item.updatedAt > existingUpdatedAt) {
                    // Checksum unchanged: photo and attribute rows are updated in place. If the
                    // attribute row cannot be found, only the photo is updated.
                    if (checksum == photoDto.checksum) {
                        Logger.main().v(
                            TAG,
                            "Updating photo and attr because new updatedAt ${item.updatedAt} " +
                                    "GE existing ${photoDto.photo.updatedAt}"
                        )
                        updatePhoto(isLocal, photoDto.photo, item, isTrash, timelineDao)

                        val photoAttrDbEntity =
                            timelineDao.getPhotoAttrByAutoId(photoDto.photo.attrId)
                        if (photoAttrDbEntity != null) {
                            updatePhotoAttr(
                                photoAttrDbEntity,
                                item,
                                checksum,
                                timelineDao
                            )
                        }
                    } else {
                        Logger.main()
                            .v(
                                TAG,
                                "Backend photo checksum was changed. New checksum: '$checksum', " +
                                        "existing photo: $photoDto"
                            )

                        // The old attrId is saved before reassignment. attrId is set on
                        // photoDto.photo before updatePhoto because updatePhoto copies attrId from
                        // the stored entity. An existing attribute row with the new checksum is
                        // reused; otherwise a new one is inserted.
                        val oldAttrId = photoDto.photo.attrId
                        val photoAttr: PhotoAttrEntity =
                            timelineDao.getPhotoAttrByChecksum(checksum)
                                ?: createPhotoAttr(item, checksum, timelineDao)
                        photoDto.photo.attrId = photoAttr.autoId
                        updatePhoto(isLocal, photoDto.photo, item, isTrash, timelineDao)
                        updatePhotoAttr(photoAttr, item, checksum, timelineDao)

                        val photosCount = timelineDao.getPhotoCountByAttrId(oldAttrId)
                        val localFilesCount = timelineDao.getLocalFileCountByAttrId(oldAttrId)

                        // If the old attribute row now has no photos but still has local files, a
                        // local-only photo is created to point at it again. Otherwise it is left
                        // to the orphan cleanup at the end.
                        if (photosCount == 0 && localFilesCount > 0) {
                            val localOnlyPhoto =
                                createLocalOnlyPhoto(isLocal, item, oldAttrId, timelineDao)
                            Logger.main()
                                .v(
                                    TAG,
                                    "New photo created for detached attr: $localOnlyPhoto"
                                )
                        }

                        isMainTimelineUpdated = true
                    }
                } else if (item.updatedAt == existingUpdatedAt) {
                    Logger.main()
                        .v(TAG, "Received item has the same updatedAt as existing photo")
                    // Same updatedAt: during a trash scan, a stored photo with deletedAt 0 is
                    // rewritten to get the trash flags and deleted state. In every other case only
                    // its autoId is queued for existence marking.
                    if (isTrash && photoDto.photo.deletedAt == 0L) {
                        updatePhoto(isLocal, photoDto.photo, item, isTrash, timelineDao)
                    } else {
                        existenceIds += photoDto.photo.autoId
                    }
                } else {
                    // Older backend data is skipped entirely and is not queued in existenceIds
                    // either.
                    Logger.main()
                        .v(
                            TAG,
                            "Ignoring backend photo item because new updatedAt ${item.updatedAt} " +
                                    "LT existing ${photoDto.photo.updatedAt}"
                        )
                }
            } else {
                // Unknown backend id: an attribute row with the same checksum may already exist,
                // for example from local files.
                val photoAttrWithLinkedFiles = timelineDao.getPhotoAttrByChecksum(checksum)

                isMainTimelineUpdated = true
                if (photoAttrWithLinkedFiles != null) {
                    val localOnlyPhoto =
                        timelineDao.getLocalOnlyPhotoByAttrId(photoAttrWithLinkedFiles.autoId)
                    // A local-only photo on that attribute row takes on the backend data, keeping
                    // its autoId and attrId. Without one, a new photo row is added to the same
                    // attribute row.
                    if (localOnlyPhoto != null) {
                        val mergedPhoto = updatePhoto(isLocal, localOnlyPhoto, item, isTrash, timelineDao)
                        Logger.main()
                            .v(
                                TAG,
                                "Local photo was merged with backend photo: $mergedPhoto"
                            )
                    } else {
                        val newPhoto =
                            createPhoto(isLocal, item, photoAttrWithLinkedFiles, isTrash, timelineDao)
                        Logger.main().v(TAG, "New backend photo created $newPhoto")
                    }
                    // Refreshes the shared attribute row from the item while keeping its
                    // local-file fields.
                    updatePhotoAttr(
                        photoAttrWithLinkedFiles,
                        item,
                        checksum,
                        timelineDao,
                    )
                } else {
                    // No matching checksum: a new attribute row and a new photo row are inserted.
                    val simpleAttr = createPhotoAttr(item, checksum, timelineDao)
                    Logger.main()
                        .v(
                            TAG,
                            "New photo attr created $simpleAttr"
                        )

                    val newPhoto = createPhoto(
                        isLocal,
                        item,
                        simpleAttr,
                        isTrash,
                        timelineDao,
                    )
                    Logger.main().v(TAG, "New backend photo created $newPhoto")
                }
            }
        }

        if (existenceIds.isNotEmpty()) {
            // Each DAO call gets at most 900 ids; for example, 2000 ids give calls with 900, 900
            // and 200.
            existenceIds.chunked(900).forEach { existingIds ->
                if (isTrash) {
                    timelineDao.markBackendTrashPhotosExistByAutoIds(existingIds)
                } else {
                    timelineDao.markBackendTimelinePhotosExistByAutoIds(existingIds)
                }
            }
        }

        val afterLinksUpdate = System.currentTimeMillis()
        val linksUpdateMsg = "#benchmark-backend updateItems ${afterLinksUpdate - beforeLinksUpdate}"
        // Cleanup runs only when attribute links may have changed. The log line reports the time
        // of the item loop and of each delete.
        if (isMainTimelineUpdated) {
            val beforeDelLocalOnly = System.currentTimeMillis()
            timelineDao.deleteLocalOnlyPhotosIfNoFilesAssociated()
            val afterDelLocalOnly = System.currentTimeMillis()

            val beforeDelOrphan = System.currentTimeMillis()
            timelineDao.deleteOrphanPhotoAttrs()
            val afterDelOrphan = System.currentTimeMillis()
            Logger.main().v(
                TAG, "$linksUpdateMsg; " +
                        "delLocalOnly ${afterDelLocalOnly - beforeDelLocalOnly}; " +
                        "delOrphan ${afterDelOrphan - beforeDelOrphan}; " +
                        "total consistency ${(afterDelLocalOnly - beforeDelLocalOnly) + (afterDelOrphan - beforeDelOrphan)}"
            )
        } else {
            Logger.main().v(
                TAG, "$linksUpdateMsg; no consistency links need update"
            )
        }
    }

    /**
     * Each operation leads to one DAO call with all item ids gathered from it. An empty list makes
     * no calls.
     */
    fun markTrashPhotosDeletedByOperations(
        operationList: List<PhotoOperationDto>,
        timelineDao: TimelineDao,
    ) {
        operationList.forEach { item ->
            val itemIds = item.collectItemIds()
            timelineDao.markTrashedPhotosDeletedByBackendId(itemIds)
            Logger.main().v(TAG, "Photos were marked as deleted: ${itemIds.size}")
        }
    }

    fun MediaItemDto.toPhotoAttrEntity(): PhotoAttrEntity {
        // Lowercasing with Locale.ROOT makes the match independent of case and device locale, so
        // "IMAGE" maps to PHOTO. Unknown types are logged as errors and stored as PHOTO.
        val mediaTypeName = when (mediaType.lowercase(Locale.ROOT)) {
            "image" -> PhotoAttrEntity.MediaType.PHOTO.name
            "video" -> PhotoAttrEntity.MediaType.VIDEO.name
            else -> {
                Logger.main().e(
                    TAG,
                    "Can't convert backend's item type '$mediaType' to media type"
                )
                PhotoAttrEntity.MediaType.PHOTO.name
            }
        }
        // The id is 0 here and is replaced after insert or by updatePhotoAttr. A missing geo gives
        // coordinates of 0.0.
        return PhotoAttrEntity(
            0L,
            0L,
            null,
            null,
            mediaTypeName,
            "",
            width,
            height,
            geo?.longitude ?: 0.0,
            geo?.latitude ?: 0.0,
            dataSize,
            "",
            true
        )
    }

    /**
     * The first two values are zero; callers fill in autoId and attrId after conversion. Only the
     * self link is normalized, and the upload status is DONE. One boolean is true exactly when
     * deletedAt is nonzero.
     */
    fun MediaItemDto.toPhotoEntity(isLocal: Boolean): PhotoMasterEntity {
        return PhotoMasterEntity(
            0L,
            0L,
            id,
            userId,
            createdAt,
            updatedAt,
            deletedAt,
            createdOriginal,
            description,
            links?.self?.href?.let { normalizeLink(it) },
            links?.imagePreview?.href,
            links?.imageSmall?.href,
            links?.imageMiddle?.href,
            links?.content?.href,
            clientData?.createdAt,
            clientData?.modifiedAt,
            false,
            false,
            PhotoMasterEntity.UploadStatus.DONE.name,
            deletedAt != 0L,
            isLocal
        )
    }
}
