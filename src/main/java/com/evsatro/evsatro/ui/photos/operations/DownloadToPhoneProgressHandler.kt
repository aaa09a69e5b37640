/*
 * Turns each DownloadStatus update into a running overall progress and posts it as an
 * OperationState.Success event on the shared handler's state. The Ref holders are shared across
 * calls, so they keep state between updates: downloadedCount marks which photo is current,
 * lastProgress holds the scaled amount already counted for that photo, and totalProgress
 * accumulates only the change since the previous update.
 */
package com.evsatro.evsatro.ui.photos.operations

import app.ui.shared.ConsumableEvent
import app.ui.shared.OperationState
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.cloudikephotos.core.download.DownloadStatus
import kotlin.jvm.internal.Ref
import photos.action.PhotoAction

internal class DownloadToPhoneProgressHandler(

    val downloadedCount: Ref.IntRef,

    val lastProgress: Ref.FloatRef,
    val scale: Float,
    val totalProgress: Ref.FloatRef,
    val operation: PhotoAction.UploadPhotosAction,
) : (DownloadStatus) -> Unit {

    override fun invoke(downloadStatus: DownloadStatus) {
        // A new photo started: its own progress counts from zero again
        if (downloadStatus.getDownloadedPhotoCount() != downloadedCount.element) {
            downloadedCount.element = downloadStatus.getDownloadedPhotoCount()
            lastProgress.element = 0F
        }
        // Scales the current photo's fraction; with scale 0.25 and currentPhotoProgress 0.5 this
        // gives 0.5 * (100 * 0.25) = 12.5.
        val newProgress = downloadStatus.currentPhotoProgress * (100 * scale)
        // Adds only the delta, so updates of 12.5 then 20 add 7.5 the second time instead of
        // counting 12.5 twice.
        totalProgress.element += newProgress - lastProgress.element
        lastProgress.element = newProgress
        PhotosBlockingOperationHandler.run {
            activeOperation = operation
            state.postValue(
                ConsumableEvent(
                    OperationState.Success(
                        operation,
                        totalProgress.element
                    )
                )
            )
        }
        logInfo("PhotosBlockingOperationHandler",
            "downloading ${downloadStatus.getDownloadedPhotoCount()}/${downloadStatus.totalPhotoCount} progress=${downloadStatus.currentPhotoProgress}",
            null
        )
    }
}
