package com.evsatro.evsatro.ui.photos.operations

import com.evsatro.cloudikephotos.core.timeline.OperationResult
import photos.action.PhotoAction

internal class RestoreFromTrashResultHandler(
    val operation: PhotoAction.TrashItemsAction,
) : (OperationResult) -> Unit {

    /**
     * Each result is posted as the success result, tagged with this operation.
     */
    override fun invoke(it: OperationResult) {
        PhotosBlockingOperationHandler.onOperationSuccess(operation, it)
    }
}
