package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.features.share.data.ShareOperationResult
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Album-sharing operation kept in the operation buffer. The single delivers the share result for
 * albumId.
 */
internal data class OperationShareAlbum(
    override val id: String,
    override val disposable: Disposable,

    val albumId: String,
    val single: Single<ShareOperationResult>,
) : Feature.Operation {
    companion object {
        /**
         * This is the key under which the operation is stored.
         */
        const val TAG = "ShareAlbum"
    }
}
