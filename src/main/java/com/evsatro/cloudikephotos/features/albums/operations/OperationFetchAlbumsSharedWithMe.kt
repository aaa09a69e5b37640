/*
 * Handle for a shared-with-me albums fetch under TAG; unlike the other two operation types it is
 * not a data class, so equality is by reference.
 */
package com.evsatro.cloudikephotos.features.albums.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

class OperationFetchAlbumsSharedWithMe(
    override val id: String,
    override val disposable: Disposable,
    val completable: Completable
) : Feature.Operation {

    companion object {
        const val TAG = "FetchAlbumsShWithMe"
    }
}
