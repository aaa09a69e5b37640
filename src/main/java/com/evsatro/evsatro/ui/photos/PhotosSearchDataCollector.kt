package com.evsatro.evsatro.ui.photos

import search.SearchState

class PhotosSearchDataCollector(private val vm: PhotosRootVM) : suspend (SearchState) -> Unit {
    override suspend fun invoke(value: SearchState) {
        // Only the newest state is kept; earlier emissions are overwritten.
        vm.pageStateFlow.value = value
    }
}
