/*
 * Handle to a running album-content fetch, stored in the operation buffer under TAG; completable
 * reports the outcome and disposable cancels the work.
 */
package com.evsatro.cloudikephotos.features.albums.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

data class OperationFetchAlbumContent(
    override val id: String,
    override val disposable: Disposable,
    val completable: Completable
) : Feature.Operation {

    companion object {
        const val TAG = "FetchAlbumContent"
    }
}
