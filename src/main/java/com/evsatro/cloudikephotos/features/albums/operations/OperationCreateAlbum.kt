/*
 * Describes one create-album job: its id, the disposable that cancels it, the photos it was
 * started with, and the Single delivering the new album.
 */
package com.evsatro.cloudikephotos.features.albums.operations

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import io.reactivex.Single
import io.reactivex.disposables.Disposable

data class OperationCreateAlbum(
    override val id: String,
    override val disposable: Disposable,
    internal val photos: List<PhotoItem>,
    val single: Single<AlbumItem>
) : Feature.Operation {

    companion object {
        /**
         * Constant label for this operation type.
         */
        const val TAG = "CreateAlbum"
    }

}
