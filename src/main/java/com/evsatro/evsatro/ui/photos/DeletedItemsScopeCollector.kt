package com.evsatro.evsatro.ui.photos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import search.SearchState

class DeletedItemsScopeCollector(
    private val flow: Flow<SearchState>,
    private val vm: PhotosRootVM
) : suspend (CoroutineScope) -> Unit {
    /**
     * collectLatest cancels the handler for an older state when a newer one arrives.
     */
    override suspend fun invoke(scope: CoroutineScope): Unit =
        flow.collectLatest(DeletedItemsValueCollector(vm))
}
