/*
 * Holds a running album-edit job: its operation id, the disposable that cancels it, and the Single
 * that delivers the updated album.
 */
package com.evsatro.cloudikephotos.features.albums.operations

import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import io.reactivex.Single
import io.reactivex.disposables.Disposable

// region Edit Operation
data class OperationEditAlbum(
    override val id: String,
    override val disposable: Disposable,
    val single: Single<AlbumItem>
) : Feature.Operation {
    companion object {
        const val TAG = "EditAlbum"
    }
}
// endregion
