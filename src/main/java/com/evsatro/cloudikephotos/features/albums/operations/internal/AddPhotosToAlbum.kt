/*
 * Holds a running add-photos operation: its buffer key, the disposable that cancels it, and a
 * completable that reports how it ended.
 */
package com.evsatro.cloudikephotos.features.albums.operations.internal

import com.evsatro.cloudikephotos.core.utils.Feature
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

data class AddPhotosToAlbum(
    override val id: String,
    override val disposable: Disposable,
    val completable: Completable,
) : Feature.Operation {
    companion object {
        const val TAG = "AddPhotosToAlbum"
    }
}
