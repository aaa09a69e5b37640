package com.evsatro.evsatro.ui.photos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import search.SearchState

class SharedAlbumsScopeCollector(
    private val flow: Flow<SearchState>,
    private val vm: PhotosRootVM
) : suspend (CoroutineScope) -> Unit {
    /**
     * collectLatest drops unfinished work for an older state once a newer one arrives.
     */
    override suspend fun invoke(scope: CoroutineScope): Unit =
        flow.collectLatest(SharedAlbumsValueCollector(vm))
}
