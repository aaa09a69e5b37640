package com.evsatro.evsatro.ui.photos.operations

import photos.action.PhotoAction

internal class DeleteFamilyMemberResultHandler(

    val operation: PhotoAction.FamilyMemberAction,
) : () -> Unit {

    /**
     * Completion has no payload, so success is posted with null.
     */
    override fun invoke() {
        PhotosBlockingOperationHandler.onOperationSuccess(operation, null)
    }
}
