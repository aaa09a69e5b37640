package com.evsatro.evsatro.ui.photos.operations

import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import photos.action.PhotoAction

internal class DeleteFromAlbumResultHandler(
    val operation: PhotoAction.AlbumItemsAction,
) : (AlbumItem) -> Unit {

    /**
     * Each album item is posted as the success result, tagged with this operation.
     */
    override fun invoke(it: AlbumItem) {
        PhotosBlockingOperationHandler.onOperationSuccess(operation, it)
    }
}
