/*
 * Holds one seasonal-albums fetch: its buffer id, the disposable that cancels it, and a
 * completable reporting how it ended.
 */
package com.evsatro.cloudikephotos.features.albums.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

data class OperationFetchSeasonalAlbums(
    override val id: String,
    override val disposable: Disposable,
    val completable: Completable
) : Feature.Operation {
    companion object {
        const val TAG = "FetchAlbumsSeason"
    }
}
