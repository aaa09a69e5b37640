package com.evsatro.evsatro.ui.photos.operations

import photos.action.PhotoAction

internal class DeleteAlbumsResultHandler(
    val operation: PhotoAction.RemoveFromAlbumAction,
) : () -> Unit {

    /**
     * Completion has no payload, so success is posted with null.
     */
    override fun invoke() {
        PhotosBlockingOperationHandler.onOperationSuccess(operation, null)
    }
}
