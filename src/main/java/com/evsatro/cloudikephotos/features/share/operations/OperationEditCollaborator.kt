package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.features.share.data.CollaboratorItem
import sd.u_2
import vd.b_2

data class OperationEditCollaborator(
    override val id: String,
    override val disposable: b_2,
    val single: u_2<CollaboratorItem>,
) : Feature.Operation {
    companion object {
        /**
         * Distinct from the delete tags, so an edit never collides with them in a shared buffer.
         */
        const val TAG = "EditCollaborator"
    }
}
