package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import sd.a_2
import vd.b_2

data class OperationDeleteSharedLinks(
    override val id: String,
    override val disposable: b_2,
    val completable: a_2,
) : Feature.Operation {
    companion object {
        const val TAG = "DeleteSharedLinks"
    }
}
