package com.evsatro.evsatro.ui.photos.operations

import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import photos.action.PhotoAction

internal class RenameAlbumResultHandler(
    val operation: PhotoAction.AlbumItemAction,
) : (AlbumItem) -> Unit {

    /**
     * The renamed album item is posted as the success result for this operation.
     */
    override fun invoke(it: AlbumItem) {
        PhotosBlockingOperationHandler.onOperationSuccess(operation, it)
    }
}
