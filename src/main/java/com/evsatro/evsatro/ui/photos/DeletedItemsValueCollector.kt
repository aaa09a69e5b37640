package com.evsatro.evsatro.ui.photos

import androidx.paging.PagingData
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem

class DeletedItemsValueCollector(private val vm: PhotosRootVM) : suspend (PagingData<PhotoItem>) -> Unit {
    override suspend fun invoke(value: PagingData<PhotoItem>) {
        // Deleted items write to photosTabFlow, shared with photo search; last writer wins.
        vm.photosTabFlow.value = value
    }
}
