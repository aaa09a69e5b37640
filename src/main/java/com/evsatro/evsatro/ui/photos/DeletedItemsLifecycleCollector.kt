/*
 * Lifecycle layer of the deleted-items chain; DeletedItemsScopeCollector and
 * DeletedItemsValueCollector then move each page stream from the flow into vm.photosTabFlow.
 */
package com.evsatro.evsatro.ui.photos

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import androidx.paging.PagingData
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem

/** Collects the deleted items flow while the owner is at least started. */
class DeletedItemsLifecycleCollector(
    private val owner: LifecycleOwner,
    private val flow: Flow<PagingData<PhotoItem>>,
    private val vm: PhotosRootVM
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; whenStarted runs the block in its own scope.
     */
    override suspend fun invoke(scope: CoroutineScope): Unit =
        owner.whenStarted(block = DeletedItemsScopeCollector(flow, vm))
}
