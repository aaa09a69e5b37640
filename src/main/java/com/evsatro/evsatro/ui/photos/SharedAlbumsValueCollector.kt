package com.evsatro.evsatro.ui.photos

import search.SearchState

class SharedAlbumsValueCollector(private val vm: PhotosRootVM) : suspend (SearchState) -> Unit {
    override suspend fun invoke(value: SearchState) {
        // Writes to pendingAlbumFlow, the same target as album search results.
        vm.pendingAlbumFlow.value = value
    }
}
