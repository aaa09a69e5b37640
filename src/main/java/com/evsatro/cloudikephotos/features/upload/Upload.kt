/*
 * Declares the upload feature's contract: a mutable configuration, a stream of upload status
 * updates, forced upload of chosen photos and its cancellation, a reset for photos in permanent
 * error, and setting a notification adapter.
 */
package com.evsatro.cloudikephotos.features.upload

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.upload.data.UploadConfiguration
import com.evsatro.cloudikephotos.core.upload.data.UploadNotificationAdapter
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import io.reactivex.Completable
import io.reactivex.Observable

interface Upload {
    var configuration: UploadConfiguration
    val statusObservable: Observable<UploadStatus>
    fun forceUploadItems(photoItems: List<PhotoItem>): Completable
    fun cancelForceUploadItems(photoItems: List<PhotoItem>)
    fun resetPermanentErroneousPhotos()
    fun setNotificationAdapter(adapter: UploadNotificationAdapter)
}
