/*
 * Holds a running local album deletion: its buffer key, the disposable that cancels it, and a
 * completable that reports the outcome.
 */
package com.evsatro.cloudikephotos.features.albums.operations.internal

import com.evsatro.cloudikephotos.core.utils.Feature
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

data class DeleteAlbumLocally(
    override val id: String,
    override val disposable: Disposable,
    val completable: Completable,
) : Feature.Operation {
    companion object {
        const val TAG = "DeleteAlbumLocally"
    }
}
