package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.features.share.data.ShareOperationResult
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Holds the photos being shared, the result Single and the subscription that can cancel it.
 */
internal data class OperationSharePhotos(
    override val id: String,
    override val disposable: Disposable,
    val photos: List<PhotoItem>,
    val single: Single<ShareOperationResult>
) : Feature.Operation {
    companion object {
        const val TAG = "SharePhotos"
    }
}
