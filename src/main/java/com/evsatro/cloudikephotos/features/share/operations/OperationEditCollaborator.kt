/*
 * Holds a running collaborator edit: its buffer key, the disposable that cancels it, and a Single
 * that emits the edited CollaboratorItem.
 */
package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.features.share.data.CollaboratorItem
import io.reactivex.Single
import io.reactivex.disposables.Disposable

data class OperationEditCollaborator(
    override val id: String,
    override val disposable: Disposable,
    val single: Single<CollaboratorItem>,
) : Feature.Operation {
    companion object {
        const val TAG = "EditCollaborator"
    }
}
