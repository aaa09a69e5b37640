/*
 * Keeps the upload state of photos in the local database: it counts pending work, claims the next
 * item to send, and moves each photo's status and retry schedule along as uploads start, fail,
 * stop or finish. Reads and writes go through the database's upload and timeline DAOs. Changes
 * that touch both the photo status and its upload row run in one transaction, so the two stay in
 * step. Claiming runs in a throttled transaction through GetNextPhotoForUploadOperation.
 * markMediaAsUploading returns the prior status, which revertStatusToOriginal can later write
 * back. Each failure pushes the next retry further out using a fixed delay table, until the
 * configured maximum makes the failure permanent.
 */
package com.evsatro.cloudikephotos.core.upload.repository.database

import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity
import com.evsatro.cloudikephotos.core.data.internaldto.UploaderMetaDto
import com.evsatro.cloudikephotos.core.data.internaldto.UploaderMetaWithPreviousStatusDto
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.upload.data.UploadConfiguration
import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem
import com.evsatro.cloudikephotos.core.upload.repository.database.operations.GetNextPhotoForUploadOperation
import com.evsatro.cloudikephotos.core.upload.repository.database.operations.MarkPhotoDoneOperation
import com.evsatro.cloudikephotos.core.upload.repository.database.operations.ReassignAttributeToAnotherFileOperation
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.Observable

class UploadDatabaseRepositoryImpl(
    private val database: PhotoDatabase,
) : UploadDatabaseRepository {

    companion object {
        /**
         * Indexed by the incremented retry count in markUploaderErroneous. A first failure from a
         * count of 0 uses index 1 (4 seconds), and any count of 5 or more uses 30 seconds.
         */
        private val timeouts = listOf(
            2L,
            4L,
            7L,
            10L,
            15L,
            30L
        ) // Seconds between retries

        /**
         * Statuses counted as still waiting to upload. UPLOADING, CONFIRMING and PERMANENT_ERROR
         * are left out, so items in those states don't show in the non-forced counts.
         */
        private val statusesForUpload = listOf(
            PhotoMasterEntity.UploadStatus.INTERRUPTED.name,
            PhotoMasterEntity.UploadStatus.PENDING.name,
            PhotoMasterEntity.UploadStatus.ERROR.name,
        )

        /**
         * Static form that takes the repository as an argument. Setting PENDING and clearing both
         * the retry count and the next retry time makes the item eligible again with no backoff.
         */
        @JvmStatic
        fun runMarkItemPending(repository: UploadDatabaseRepositoryImpl, uploaderItem: UploaderItem) {
            val uploadDao = repository.database.uploadDao()
            uploadDao.updateStatus(uploaderItem.photo.autoId, PhotoMasterEntity.UploadStatus.PENDING.name)
            uploadDao.updateRetryCount(uploaderItem.upload.autoId, 0, 0L)
        }

        /**
         * Also zeroes the retry count and retry time, so a later move back to pending starts the
         * backoff from the beginning.
         */
        @JvmStatic
        fun runMarkItemPermanentlyErroneous(repository: UploadDatabaseRepositoryImpl, uploaderItem: UploaderItem) {
            val uploadDao = repository.database.uploadDao()
            uploadDao.updateStatus(uploaderItem.photo.autoId, PhotoMasterEntity.UploadStatus.PERMANENT_ERROR.name)
            uploadDao.updateRetryCount(uploaderItem.upload.autoId, 0, 0L)
        }
    }

    override fun createBucketObservable(): Observable<List<BucketEntity>> {
        return database.bucketDao().getAllBucketsAsync()
    }

    /**
     * Forced mode uses its own DAO query and ignores statusesForUpload.
     */
    override fun createMediaCountForUploadObservable(forced: Boolean): Observable<Int> {
        val uploadDao = database.uploadDao()
        if (forced) {
            return uploadDao.createForcedUploadCountObservable()
        }
        return uploadDao.createMediaCountObservable(statusesForUpload)
    }

    override fun createPhotoForcedUploadsObservable(photoIds: List<Long>): Observable<List<PhotoMasterEntity>> {
        return database.uploadDao().getPhotosByIdsForcedAsync(photoIds)
    }

    override fun createPhotosTotalCountObservable(): Observable<Int> {
        return database.uploadDao().getTotalPhotosCountAsync()
    }

    /**
     * The delete and the reassignment share one transaction. If no attribute row matches the
     * file's attrId, only the delete happens.
     */
    override fun deleteFileEntityAndReassignAttribute(localFileEntity: LocalFileEntity, logger: TargetLogger) {
        database.runInTransaction {
            database.uploadDao().deleteLocalFile(localFileEntity)
            database.uploadDao().getPhotoAttrById(localFileEntity.attrId)?.run {
                ReassignAttributeToAnotherFileOperation.reassign(this, database.uploadDao(), logger)
            }
        }
    }

    /**
     * Only rows whose photo is UPLOADING, passed to the DAO as a one-element status list.
     */
    override suspend fun getAllUploadingItems(): List<UploadEntity> {
        return database.uploadDao().getUploadsByStatuses(listOf(PhotoMasterEntity.UploadStatus.UPLOADING.name))
    }

    override fun getLocalFileById(id: Long): LocalFileEntity? {
        return database.uploadDao().getLocalFileById(id)
    }

    /**
     * Blocking counterpart of createMediaCountForUploadObservable, choosing between the same two
     * queries.
     */
    override fun getMediaCountForUpload(forced: Boolean): Int {
        val uploadDao = database.uploadDao()
        if (forced) {
            return uploadDao.getForcedUploadCount()
        }
        return uploadDao.getMediaCount(statusesForUpload)
    }

    override fun getMetaForUploadByMediaId(mediaId: Long): UploaderMetaDto? {
        return database.uploadDao().getCompositeItemOfStatusForced(mediaId)
    }

    /**
     * The throttled transaction wraps the whole claim. The result, null included, comes straight
     * from the operation.
     */
    override fun getNextMetaWithStatusForForceUpload(
        sizeLimit: Long,
        workerId: String,
    ): UploaderMetaWithPreviousStatusDto? {
        return database.runInThrottledTransaction {
            GetNextPhotoForUploadOperation.getNextPhotoForForceUpload(
                sizeLimit,
                database.uploadDao(),
                workerId
            )
        }
    }

    override fun getNextMetaWithStatusForUpload(
        mediaTypes: List<String>,
        sizeLimit: Long,
        workerId: String,
    ): UploaderMetaWithPreviousStatusDto? {
        return database.runInThrottledTransaction {
            GetNextPhotoForUploadOperation.getNextPhotoForUpload(
                mediaTypes,
                sizeLimit,
                database.uploadDao(),
                workerId
            )
        }
    }

    override fun getPhotoAttributeById(id: Long): PhotoAttrEntity? {
        return database.timelineDao().getPhotoAttrByAutoId(id)
    }

    override fun getPhotoById(id: Long): PhotoMasterEntity? {
        return database.timelineDao().getPhotoByAutoId(id)
    }

    override fun getProcessingPhotosCount(mediaTypes: List<String>): Int {
        return database.uploadDao().getProcessingPhotosCount(mediaTypes)
    }

    override fun getTotalPhotosCount(): Int {
        return database.uploadDao().getTotalPhotosCount()
    }

    /**
     * The forced flag and the waiting statuses both go to a single DAO query, unlike the count
     * methods above, which pick between two queries.
     */
    override fun getUploadingMediaCount(forced: Boolean): Int {
        return database.uploadDao().getUploadCountByStatuses(forced, statusesForUpload)
    }

    override fun markAllErroneousItemsAsPending() {
        database.uploadDao().markAllErroneousItemsAsPending()
    }

    override fun markMediaAsUploading(uploaderMetaDto: UploaderMetaDto): UploaderMetaWithPreviousStatusDto {
        val uploadDao = database.uploadDao()
        // Captured before the status is overwritten so the caller can revert later. The call
        // throws if uploadStatus is null or isn't the name of an UploadStatus constant.
        val originalStatus = PhotoMasterEntity.UploadStatus.valueOf(uploaderMetaDto.photo.uploadStatus!!)
        uploaderMetaDto.photo.uploadStatus = PhotoMasterEntity.UploadStatus.UPLOADING.name
        uploadDao.updateStatus(uploaderMetaDto.photo.autoId, uploaderMetaDto.photo.uploadStatus!!)
        // The upload row is created lazily on first claim, so later retry bookkeeping has a row to
        // update.
        if (uploaderMetaDto.upload == null) {
            uploaderMetaDto.upload = UploadEntity(
                autoId = 0,
                photoId = uploaderMetaDto.photo.autoId,
                operationId = null,
                proxyUploadId = null,
                retryCount = 0,
                nextRetryAt = 0
            )
            // The id returned by the insert replaces the placeholder 0, so later updateRetryCount
            // calls reach this row through uploaderItem.upload.autoId.
            uploaderMetaDto.upload!!.autoId = uploadDao.insertUpload(uploaderMetaDto.upload!!)
        }
        return UploaderMetaWithPreviousStatusDto(uploaderMetaDto, originalStatus)
    }

    override fun markUploaderDone(uploaderItem: UploaderItem, uploadedMediaItem: MediaItemDto, logger: TargetLogger) {
        database.runInTransaction {
            MarkPhotoDoneOperation.mark(uploaderItem, uploadedMediaItem, database.uploadDao(), logger)
        }
    }

    override fun markUploaderErroneous(
        forced: Boolean,
        uploadConfiguration: UploadConfiguration,
        uploaderItem: UploaderItem,
        logger: TargetLogger,
    ) {
        database.runInTransaction {
            if (uploaderItem.photo.uploadStatus != PhotoMasterEntity.UploadStatus.CONFIRMING.name || forced
            ) { // Items in CONFIRMING are only marked erroneous when forced
                // A maxRetryCount of 0 means no limit. For example, with a max of 3 and a stored
                // count of 2, 2 + 1 >= 3 holds, so the item becomes PERMANENT_ERROR and its retry
                // fields are reset instead of being scheduled again.
                if (uploadConfiguration.maxRetryCount != 0 && uploaderItem.upload.retryCount + 1 >= uploadConfiguration.maxRetryCount) {
                    logger.logV("Max retry count (${uploadConfiguration.maxRetryCount}) reached for $uploaderItem")
                    markUploaderPermanentlyErroneous(uploaderItem)
                    return@runInTransaction
                }
                val uploadDao = database.uploadDao()
                val now = System.currentTimeMillis()
                val retryCount = (uploaderItem.upload.retryCount + 1)
                // Example: a stored count of 2 becomes 3 and picks timeouts[3] = 10 seconds, so
                // nextRetryTime is now + 10000 ms. A count of 6 or more is past the table and gets
                // 30 seconds.
                val sleepInterval =
                    if (retryCount < timeouts.size) timeouts[retryCount] else timeouts.last() // Last element will be taken always if needed
                // Seconds are converted to milliseconds so they can be added to
                // System.currentTimeMillis().
                val nextRetryTime = 1000 * sleepInterval + now
                uploadDao.updateStatus(uploaderItem.photo.autoId, PhotoMasterEntity.UploadStatus.ERROR.name)
                uploadDao.updateRetryCount(uploaderItem.upload.autoId, retryCount, nextRetryTime)

                logger.logV("Photo status changed to ERRONEOUS: $uploaderItem")
            }
        }
    }

    /**
     * Interruption clears the retry count and retry time, so the item isn't held back by backoff
     * from earlier failures.
     */
    override fun markUploaderInterrupted(uploaderItem: UploaderItem) {
        database.runInTransaction {
            val uploadDao = database.uploadDao()
            uploadDao.updateStatus(uploaderItem.photo.autoId, PhotoMasterEntity.UploadStatus.INTERRUPTED.name)
            uploadDao.updateRetryCount(uploaderItem.upload.autoId, 0, 0L)
        }
    }

    override fun markUploaderPending(uploaderItem: UploaderItem) {
        database.runInTransaction(UploadDatabaseTask(this, uploaderItem, 1))
    }

    override fun markUploaderPermanentlyErroneous(uploaderItem: UploaderItem) {
        database.runInTransaction(UploadDatabaseTask(this, uploaderItem, 0))
    }

    /**
     * Each photo either gets its existing upload row flagged as forced or gets a new forced row,
     * so every id ends up with a forced upload row.
     */
    override fun markUploadsAsForcedByPhotoIds(photoIds: List<Long>) {
        database.runInTransaction {
            val uploadDao = database.uploadDao()
            photoIds.forEach { photoId ->
                uploadDao.getUploadByPhotoId(photoId)?.let {
                    it.isForced = true
                    uploadDao.updateUpload(it)
                } ?: run {
                    uploadDao.insertUpload(UploadEntity(autoId = 0, photoId = photoId, isForced = true))
                }
            }
            // Only the status is passed here, not photoIds, so what this resets is decided by the
            // DAO query.
            uploadDao.markUploadsAsPendingByStatus(PhotoMasterEntity.UploadStatus.PERMANENT_ERROR.name)
        }
    }

    override fun markUploadsAsNonForcedByPhotoIds(photoIds: List<Long>) {
        database.uploadDao().markUploadsAsNonForcedByPhotoIds(photoIds)
    }

    /**
     * Updates both the database row and the in-memory photo, so the same meta object stays
     * consistent if it is used again.
     */
    override fun revertStatusToOriginal(metaWithOldStatus: UploaderMetaWithPreviousStatusDto) {
        database.runInTransaction {
            database.uploadDao().updateStatus(metaWithOldStatus.meta.photo.autoId,
                metaWithOldStatus.previousStatus.name)
            metaWithOldStatus.meta.photo.uploadStatus = metaWithOldStatus.previousStatus.name
        }
    }

    override fun updateLocalFileEntity(localFileEntity: LocalFileEntity) {
        database.uploadDao().updateLocalFile(localFileEntity)
    }

    override fun updatePhoto(photo: PhotoMasterEntity) {
        database.timelineDao().updatePhoto(photo)
    }

    override fun updatePhotoAttribute(photoAttribute: PhotoAttrEntity) {
        database.uploadDao().updatePhotoAttr(photoAttribute)
    }

    /**
     * The status and retry fields are written in one transaction, so a reader never sees the new
     * status with old retry values.
     */
    override fun updateStatusAndRetryCounter(
        photoAutoId: Long,
        uploadAutoId: Long,
        status: PhotoMasterEntity.UploadStatus,
        retryCount: Int,
        retryTime: Long,
        logger: TargetLogger,
    ) {
        database.runInTransaction {
            val uploadDao = database.uploadDao()
            uploadDao.updateStatus(photoAutoId, status.name)
            uploadDao.updateRetryCount(uploadAutoId, retryCount, retryTime)
        }
    }

    override fun updateUpload(upload: UploadEntity) {
        database.uploadDao().updateUpload(upload)
    }

    /**
     * Writes UploaderItem.originalStatus back to the database only. Unlike the overload above, it
     * leaves the in-memory photo status unchanged.
     */
    override fun revertStatusToOriginal(uploaderItem: UploaderItem) {
        database.runInTransaction {
            database.uploadDao().updateStatus(uploaderItem.photo.autoId, uploaderItem.originalStatus.name)
        }
    }
}
