/*
 * Lifecycle layer of the shared-albums chain; SharedAlbumsScopeCollector and
 * SharedAlbumsValueCollector then move each page stream from the flow into vm.albumsTabFlow.
 */
package com.evsatro.evsatro.ui.photos

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import androidx.paging.PagingData
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem

/** Collects the shared albums flow while the owner is at least started. */
class SharedAlbumsLifecycleCollector(
    private val owner: LifecycleOwner,
    private val flow: Flow<PagingData<AlbumItem>>,
    private val vm: PhotosRootVM
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; whenStarted runs the block in its own scope.
     */
    override suspend fun invoke(scope: CoroutineScope): Unit =
        owner.whenStarted(block = SharedAlbumsScopeCollector(flow, vm))
}
