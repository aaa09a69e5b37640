/*
 * Forwards each throwable to PhotosBlockingOperationHandler.onOperationError, tagged with the held
 * TrashItemAction as the failing operation.
 */
package com.evsatro.evsatro.ui.photos.operations

import photos.action.PhotoAction

internal class RestoreAllFromTrashErrorHandler(
    val operation: PhotoAction.TrashItemAction,
) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        PhotosBlockingOperationHandler.onOperationError(operation, it)
    }
}
