/*
 * Forwards each throwable to PhotosBlockingOperationHandler.onOperationError, tagged with the held
 * TrashItemsAction as the failing operation.
 */
package com.evsatro.evsatro.ui.photos.operations

import photos.action.PhotoAction

internal class RestoreFromTrashErrorHandler(
    val operation: PhotoAction.TrashItemsAction,
) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        PhotosBlockingOperationHandler.onOperationError(operation, it)
    }
}
