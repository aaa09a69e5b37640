package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.features.share.data.ShareOperationResult
import sd.Single
import vd.Disposable

/**
 * Pairs an in-flight shared-link edit with its disposable and the Single delivering its result.
 */
data class OperationEditSharedLink(
    override val id: String,
    override val disposable: Disposable,
    val single: Single<ShareOperationResult>,
) : Feature.Operation {
    companion object {
        const val TAG = "EditSharedLink"
    }
}
