package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import sd.a_2
import vd.b_2

data class OperationDeleteCollaborators(
    override val id: String,
    override val disposable: b_2,
    val collaboratorIds: List<String>,
    val completable: a_2,
) : Feature.Operation {
    companion object {
        /**
         * Used as both the operation id and the buffer key, so only one of these is kept at a
         * time.
         */
        const val TAG = "DeleteCollabs"
    }
}
