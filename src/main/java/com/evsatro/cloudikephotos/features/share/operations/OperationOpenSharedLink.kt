package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Pairs the disposable that stops the work with single, which yields the resulting AlbumItem.
 */
data class OperationOpenSharedLink(
    override val id: String,
    override val disposable: Disposable,
    val single: Single<AlbumItem>,
) : Feature.Operation {
    companion object {
        const val TAG = "OpenSharedLink"
    }
}
