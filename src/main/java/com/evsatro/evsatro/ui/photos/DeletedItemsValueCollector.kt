package com.evsatro.evsatro.ui.photos

import search.SearchState

class DeletedItemsValueCollector(private val vm: PhotosRootVM) : suspend (SearchState) -> Unit {
    override suspend fun invoke(value: SearchState) {
        // Deleted items write to pageStateFlow, shared with photo search; last writer wins.
        vm.pageStateFlow.value = value
    }
}
