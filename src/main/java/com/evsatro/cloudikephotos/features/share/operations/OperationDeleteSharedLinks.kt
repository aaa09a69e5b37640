/*
 * Holds the running shared-link deletion: its buffer key, the disposable that cancels it and a
 * Completable that reports its end.
 */
package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

data class OperationDeleteSharedLinks(
    override val id: String,
    override val disposable: Disposable,
    val completable: Completable,
) : Feature.Operation {
    companion object {
        const val TAG = "DeleteSharedLinks"
    }
}
