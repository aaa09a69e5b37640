package com.evsatro.cloudikephotos.features.albums.operations.internal

import com.evsatro.cloudikephotos.core.utils.Feature
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

/**
 * Its TAG, "DeletePhotosFromAlbum", is the id prefix and differs from the class name.
 */
data class DeletePhotosFromAlbumLocally(
    override val id: String,
    override val disposable: Disposable,
    val completable: Completable,
) : Feature.Operation {
    companion object {
        const val TAG = "DeletePhotosFromAlbum"
    }
}
