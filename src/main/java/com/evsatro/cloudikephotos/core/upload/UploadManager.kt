/*
 * Defines the contract for controlling photo uploads: configuration and status that can be read,
 * set and observed, starting and stopping the normal or forced uploader, recovering stuck or
 * permanently failed uploads, and forcing or cancelling the upload of chosen photos.
 */
package com.evsatro.cloudikephotos.core.upload

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.upload.data.UploadConfiguration
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import io.reactivex.Observable
import io.reactivex.Single

interface UploadManager {
    val configurationObservable: Observable<UploadConfiguration>
    var configuration: UploadConfiguration

    val statusObservable: Observable<UploadStatus>
    var status: UploadStatus

    fun startUploader(forced: Boolean = false)
    fun stopUploader(forced: Boolean = false)
    fun checkStuckUploads()
    fun resetPermanentErroneousPhotos()
    /**
     * The returned Single yields master entities for the photos, and forced defaults to false when
     * omitted.
     */
    fun forceUpload(photos: List<PhotoItem>, forced: Boolean = false): Single<List<PhotoMasterEntity>>
    fun cancelForceUploadItems(photoItems: List<PhotoItem>)
}
