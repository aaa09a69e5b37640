/*
 * Implements the upload contract by passing each call through to two collaborators. The upload
 * manager handles configuration, status, forced uploads, cancellation and error resets, while the
 * notification manager only receives the notification adapter. No state is held here, so
 * configuration and status always reflect the manager's current values.
 */
package com.evsatro.cloudikephotos.features.upload

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.upload.UploadManager
import com.evsatro.cloudikephotos.core.upload.data.UploadConfiguration
import com.evsatro.cloudikephotos.core.upload.data.UploadNotificationAdapter
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import com.evsatro.cloudikephotos.core.upload.notification.UploadNotificationManagerImpl
import io.reactivex.Completable
import io.reactivex.Observable

class UploadImpl(
    private val uploadManager: UploadManager,
    private val uploadNotificationManager: UploadNotificationManagerImpl,
) : Upload {
    /**
     * The setter replaces the manager's configuration directly, and the getter reads it back from
     * the manager on each access rather than from a cached copy.
     */
    override var configuration: UploadConfiguration
        get() = uploadManager.configuration
        set(value) {
            uploadManager.configuration = value
        }

    override val statusObservable: Observable<UploadStatus>
        get() = uploadManager.statusObservable

    // Wraps the upload result so that only completion or failure is reported
    override fun forceUploadItems(photoItems: List<PhotoItem>): Completable = uploadManager.forceUpload(photoItems).ignoreElement()

    override fun cancelForceUploadItems(photoItems: List<PhotoItem>) {
        uploadManager.cancelForceUploadItems(photoItems)
    }

    override fun resetPermanentErroneousPhotos() = uploadManager.resetPermanentErroneousPhotos()

    override fun setNotificationAdapter(adapter: UploadNotificationAdapter) {
        uploadNotificationManager.setNotificationAdapter(adapter)
    }

}
