package com.evsatro.evsatro.ui.photos.operations

import com.evsatro.cloudikephotos.features.share.data.ShareOperationResult
import photos.action.PhotoAction

internal class ShareAlbumResultHandler(
    val operation: PhotoAction.ShareAlbumAction,
) : (ShareOperationResult) -> Unit {

    /**
     * Each share result is posted as progress, tagged with this operation.
     */
    override fun invoke(it: ShareOperationResult) {
        PhotosBlockingOperationHandler.postProgress(operation, it)
    }
}
