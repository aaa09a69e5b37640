/*
 * Holds a running shared-link fetch: its buffer id, the disposable that cancels it, and a Single
 * that callers read the fetched SharedLinkItem from. TAG is the buffer key.
 */
package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import io.reactivex.Single
import io.reactivex.disposables.Disposable

data class OperationFetchSharedLink(
    override val id: String,
    override val disposable: Disposable,
    val single: Single<SharedLinkItem>,
) : Feature.Operation {
    companion object {
        const val TAG = "FetchSharedLink"
    }
}
