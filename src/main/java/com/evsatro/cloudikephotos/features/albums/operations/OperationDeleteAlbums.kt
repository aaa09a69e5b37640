package com.evsatro.cloudikephotos.features.albums.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

/**
 * Handle for a running deletion of albums. Callers wait on completable, and disposable cancels the
 * job.
 */
data class OperationDeleteAlbums(
    override val id: String,
    override val disposable: Disposable,
    val completable: Completable,
) : Feature.Operation {
    companion object {
        const val TAG = "DeleteAlbums"
    }
}
