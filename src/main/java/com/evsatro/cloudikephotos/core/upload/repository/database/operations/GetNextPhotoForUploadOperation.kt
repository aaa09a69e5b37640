/*
 * Picks the next photo to upload and claims it for a worker. Both public methods query the DAO
 * status by status, INTERRUPTED before PENDING before ERROR, first with the caller's
 * ignoreSettings value and then with Long.MAX_VALUE, stopping at the first hit. The chosen row
 * goes through preparePhotoAndStatus, which marks it UPLOADING, creates or rebinds its upload row
 * for the worker, and returns it with the status it had before.
 */
package com.evsatro.cloudikephotos.core.upload.repository.database.operations

import com.evsatro.cloudikephotos.core.data.dao.UploadDao
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity
import com.evsatro.cloudikephotos.core.data.internaldto.UploaderMetaDto
import com.evsatro.cloudikephotos.core.data.internaldto.UploaderMetaWithPreviousStatusDto

object GetNextPhotoForUploadOperation {

    /**
     * Returns null only when all six queries find nothing; mediaTypes is passed to every query.
     */
    fun getNextPhotoForUpload(
        mediaTypes: List<String>,
        ignoreSettings: Long,
        uploadDao: UploadDao,
        workerId: String
    ): UploaderMetaWithPreviousStatusDto? {
        val needToUploadStatuses = listOf(
            PhotoMasterEntity.UploadStatus.INTERRUPTED,
            PhotoMasterEntity.UploadStatus.PENDING,
            PhotoMasterEntity.UploadStatus.ERROR,
        )
        var result: UploaderMetaDto? = null
        // List order sets priority: a PENDING photo is reached only when no INTERRUPTED photo
        // matches.
        for (status in needToUploadStatuses) {
            result = uploadDao.getCompositeItemOfStatus(status.name, mediaTypes, ignoreSettings)
            if (result != null) break
        }
        // Fall back to the unbounded query for every status
        if (result == null) {
            for (status in needToUploadStatuses) {
                result = uploadDao.getCompositeItemOfStatus(status.name, mediaTypes, Long.MAX_VALUE)
                if (result != null) break
            }
        }
        return preparePhotoAndStatus(result, uploadDao, workerId)
    }

    /**
     * Uses the same search order as getNextPhotoForUpload but through the forced query, which
     * takes no media-type filter.
     */
    fun getNextPhotoForForceUpload(
        ignoreSettings: Long,
        uploadDao: UploadDao,
        workerId: String
    ): UploaderMetaWithPreviousStatusDto? {
        var result: UploaderMetaDto? = uploadDao.getCompositeItemOfStatusForced(
            PhotoMasterEntity.UploadStatus.INTERRUPTED.name, ignoreSettings)
        if (result == null) {
            result = uploadDao.getCompositeItemOfStatusForced(
                PhotoMasterEntity.UploadStatus.PENDING.name, ignoreSettings)
        }
        if (result == null) {
            result = uploadDao.getCompositeItemOfStatusForced(
                PhotoMasterEntity.UploadStatus.ERROR.name, ignoreSettings)
        }
        // The Long.MAX_VALUE pass runs only when all three bounded queries returned null.
        if (result == null) {
            result = uploadDao.getCompositeItemOfStatusForced(
                PhotoMasterEntity.UploadStatus.INTERRUPTED.name, Long.MAX_VALUE)
            if (result == null) {
                result = uploadDao.getCompositeItemOfStatusForced(
                    PhotoMasterEntity.UploadStatus.PENDING.name, Long.MAX_VALUE)
            }
            if (result == null) {
                result = uploadDao.getCompositeItemOfStatusForced(
                    PhotoMasterEntity.UploadStatus.ERROR.name, Long.MAX_VALUE)
            }
        }
        return preparePhotoAndStatus(result, uploadDao, workerId)
    }

    private fun preparePhotoAndStatus(
        res: UploaderMetaDto?,
        uploadDao: UploadDao,
        newWorkerId: String
    ): UploaderMetaWithPreviousStatusDto? {
        return if (res != null) {
            // valueOf throws IllegalArgumentException if the stored string is not an UploadStatus
            // name; the status is read before it is overwritten so the caller still learns it.
            val previousStatus =
                PhotoMasterEntity.UploadStatus.valueOf(res.photo.uploadStatus)
            res.photo.uploadStatus = PhotoMasterEntity.UploadStatus.UPLOADING.name
            uploadDao.updateStatus(res.photo.autoId, res.photo.uploadStatus)
            // A new upload row starts with autoId 0 and then takes the value returned by
            // insertUpload; an existing row only gets the new workerId.
            if (res.upload == null) {
                res.upload = UploadEntity(0, res.photo.autoId, newWorkerId)
                res.upload!!.autoId = uploadDao.insertUpload(res.upload!!)
            } else {
                res.upload!!.workerId = newWorkerId
                uploadDao.updateUpload(res.upload!!)
            }
            return UploaderMetaWithPreviousStatusDto(res, previousStatus)
        } else null
    }
}
