package com.evsatro.evsatro.ui.photos.operations

import photos.action.PhotoAction

internal class CreateFamilyResultHandler(

    val operation: PhotoAction.DismissAction,
) : () -> Unit {

    /**
     * Completion has no payload, so success is posted with null.
     */
    override fun invoke() {
        PhotosBlockingOperationHandler.onOperationSuccess(operation, null)
    }
}
