/*
 * Pushes each photo search page stream into vm.photosTabFlow, the same flow that deleted-items
 * results also write.
 */
package com.evsatro.evsatro.ui.photos

import androidx.paging.PagingData
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem

class PhotosSearchDataCollector(private val vm: PhotosRootVM) : suspend (PagingData<PhotoItem>) -> Unit {
    override suspend fun invoke(value: PagingData<PhotoItem>) {
        vm.photosTabFlow.value = value
    }
}
