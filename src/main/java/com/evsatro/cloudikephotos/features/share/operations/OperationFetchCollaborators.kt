/*
 * Bundles an id, a Disposable and a Completable into one Feature.Operation value.
 */
package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

/**
 * Being a data class, equality and hashCode compare all three properties together, not just id.
 */
data class OperationFetchCollaborators(
    override val id: String,
    override val disposable: Disposable,
    val completable: Completable,
) : Feature.Operation {

    companion object {
        internal const val TAG = "FetchCollaborators"
    }
}
