package com.evsatro.evsatro.ui.photos.operations

import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import photos.action.PhotoAction

internal class AddToAlbumResultHandler(
    val operation: PhotoAction.AddItemsToAlbumAction,
) : (AlbumItem) -> Unit {

    /**
     * Each album item is posted as the success result, tagged with this operation.
     */
    override fun invoke(it: AlbumItem) {
        PhotosBlockingOperationHandler.onOperationSuccess(operation, it)
    }
}
