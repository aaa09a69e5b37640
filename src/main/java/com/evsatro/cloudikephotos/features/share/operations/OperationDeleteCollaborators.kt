/*
 * Holds one running delete-collaborators operation: its buffer key, the disposable that cancels
 * it, the ids being removed and a Completable that reports its end.
 */
package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

data class OperationDeleteCollaborators(
    override val id: String,
    override val disposable: Disposable,
    val collaboratorIds: List<String>,
    val completable: Completable,
) : Feature.Operation {
    companion object {
        const val TAG = "DeleteCollabs"
    }
}
