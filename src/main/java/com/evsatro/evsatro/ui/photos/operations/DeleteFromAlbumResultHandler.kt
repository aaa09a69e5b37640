package com.evsatro.evsatro.ui.photos.operations

import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import photos.action.PhotoAction

internal class DeleteFromAlbumResultHandler(
    val operation: PhotoAction.AlbumItemsAction,
) : (AlbumItem) -> Unit {

    /**
     * Each album item is posted as progress, tagged with this operation.
     */
    override fun invoke(it: AlbumItem) {
        PhotosBlockingOperationHandler.postProgress(operation, it)
    }
}
