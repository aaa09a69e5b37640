package com.evsatro.evsatro.ui.photos

import search.SearchState

class AlbumsSearchDataCollector(private val vm: PhotosRootVM) : suspend (SearchState) -> Unit {
    override suspend fun invoke(value: SearchState) {
        // Each emitted search state replaces the previous pending album state.
        vm.pendingAlbumFlow.value = value
    }
}
