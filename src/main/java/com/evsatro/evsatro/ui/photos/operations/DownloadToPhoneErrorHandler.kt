/*
 * Forwards each throwable to PhotosBlockingOperationHandler.onOperationError, tagged with the held
 * UploadPhotosAction as the failing operation.
 */
package com.evsatro.evsatro.ui.photos.operations

import photos.action.PhotoAction

internal class DownloadToPhoneErrorHandler(
    val operation: PhotoAction.UploadPhotosAction,
) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        PhotosBlockingOperationHandler.onOperationError(operation, it)
    }
}
