/*
 * Middle layer of the deleted-items chain: collects the flow with collectLatest and passes every
 * PagingData to DeletedItemsValueCollector, which writes it into vm.photosTabFlow.
 */
package com.evsatro.evsatro.ui.photos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import androidx.paging.PagingData
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem

class DeletedItemsScopeCollector(
    private val flow: Flow<PagingData<PhotoItem>>,
    private val vm: PhotosRootVM
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit =
        flow.collectLatest(DeletedItemsValueCollector(vm))
}
