/*
 * Declares the database operations the upload flow uses. These pick the next item a worker should
 * upload, move items between pending, uploading, done, interrupted and erroneous states, read and
 * update photo, local file, attribute and upload rows, and count media. Counts come both as single
 * Int reads and as RxJava Observable streams. A status change made before an upload can be undone
 * by passing the returned DTO to revertStatusToOriginal.
 */
package com.evsatro.cloudikephotos.core.upload.repository.database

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
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.Observable

interface UploadDatabaseRepository {

    suspend fun getAllUploadingItems(): List<UploadEntity>
    /**
     * Filters by media types and a size limit, and takes the worker's id. The result's type
     * carries the previous status.
     */
    fun getNextMetaWithStatusForUpload(mediaTypes: List<String>, sizeLimit: Long, workerId: String): UploaderMetaWithPreviousStatusDto?
    fun getNextMetaWithStatusForForceUpload(sizeLimit: Long, workerId: String): UploaderMetaWithPreviousStatusDto?
    fun getProcessingPhotosCount(statuses: List<String>): Int
    fun getMetaForUploadByMediaId(mediaId: Long): UploaderMetaDto?
    fun markMediaAsUploading(meta: UploaderMetaDto): UploaderMetaWithPreviousStatusDto?
    fun markUploaderPending(item: UploaderItem)
    fun markUploaderPermanentlyErroneous(item: UploaderItem)
    fun markUploaderInterrupted(item: UploaderItem)
    fun markUploaderDone(
        item: UploaderItem, mediaItem: MediaItemDto,
        logger: TargetLogger
    )

    /**
     * Unlike the other mark methods, this one receives the forced flag and the UploadConfiguration
     * along with the item and the logger.
     */
    fun markUploaderErroneous(
        forced: Boolean, conf: UploadConfiguration,
        item: UploaderItem, logger: TargetLogger
    )

    fun getTotalPhotosCount(): Int
    fun getPhotoById(photoId: Long): PhotoMasterEntity?
    fun getLocalFileById(localFileId: Long): LocalFileEntity?
    fun updatePhoto(photo: PhotoMasterEntity)
    fun updateLocalFileEntity(localFile: LocalFileEntity)
    fun getPhotoAttributeById(photoId: Long): PhotoAttrEntity?
    fun updatePhotoAttribute(attr: PhotoAttrEntity)
    fun updateUpload(upload: UploadEntity)

    fun deleteFileEntityAndReassignAttribute(
        localFile: LocalFileEntity,
        logger: TargetLogger
    )

    /**
     * getUploadingMediaCount and getMediaCountForUpload return one Int, while the create methods
     * below return Observable streams.
     */
    fun getUploadingMediaCount(forced: Boolean): Int
    fun createMediaCountForUploadObservable(forced: Boolean): Observable<Int>
    fun createBucketObservable(): Observable<List<BucketEntity>>
    fun getMediaCountForUpload(forced: Boolean): Int
    fun createPhotosTotalCountObservable(): Observable<Int>
    fun createPhotoForcedUploadsObservable(photoIds: List<Long>): Observable<List<PhotoMasterEntity>>
    /**
     * Status, retry count and retry time are written in one call for the given photo and upload
     * ids.
     */
    fun updateStatusAndRetryCounter(
        photoAutoId: Long,
        uploadAutoId: Long,
        status: PhotoMasterEntity.UploadStatus,
        retryCount: Int,
        retryTime: Long,
        logger: TargetLogger
    )

    /**
     * One overload reverts from an UploaderItem, and the other from the DTO returned by the
     * next-item queries and markMediaAsUploading.
     */
    fun revertStatusToOriginal(item: UploaderItem)
    fun revertStatusToOriginal(meta: UploaderMetaWithPreviousStatusDto)
    fun markAllErroneousItemsAsPending()
    fun markUploadsAsForcedByPhotoIds(photoIds: List<Long>)
    fun markUploadsAsNonForcedByPhotoIds(photoIds: List<Long>)

}
