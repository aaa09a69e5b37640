/*
 * Holds one running add-photos-to-album job: its buffer key, the disposable that cancels it, and
 * the Single delivering the updated album.
 */
package com.evsatro.cloudikephotos.features.albums.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import io.reactivex.Single
import io.reactivex.disposables.Disposable

data class OperationAddPhotos(
    override val id: String,
    override val disposable: Disposable,
    val single: Single<AlbumItem>
) : Feature.Operation {

    companion object {
        /**
         * Prefixed to the album id to form the operation id.
         */
        const val TAG = "AddPhotosToAlbum"
    }
}
