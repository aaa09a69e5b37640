/*
 * Middle layer of the shared-albums chain: collects the flow with collectLatest, so a newer page
 * stream cancels handling of an older one, and forwards each to SharedAlbumsValueCollector.
 */
package com.evsatro.evsatro.ui.photos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import androidx.paging.PagingData
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem

class SharedAlbumsScopeCollector(
    private val flow: Flow<PagingData<AlbumItem>>,
    private val vm: PhotosRootVM
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit =
        flow.collectLatest(SharedAlbumsValueCollector(vm))
}
