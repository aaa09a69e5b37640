/*
 * Forwards each throwable to PhotosBlockingOperationHandler.onOperationError, tagged with the held
 * PhotosAction as the failing operation.
 */
package com.evsatro.evsatro.ui.photos.operations

import photos.action.PhotoAction

internal class CopyToPersonalErrorHandler(

    val operation: PhotoAction.PhotosAction,
) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        PhotosBlockingOperationHandler.onOperationError(operation, it)
    }
}
