package com.evsatro.evsatro.ui.photos.operations

import photos.action.PhotoAction

internal class DeleteFamilyMemberResultHandler(

    val operation: PhotoAction.FamilyMemberAction,
) : () -> Unit {

    /**
     * Completion has no payload, so progress is posted with null.
     */
    override fun invoke() {
        PhotosBlockingOperationHandler.postProgress(operation, null)
    }
}
