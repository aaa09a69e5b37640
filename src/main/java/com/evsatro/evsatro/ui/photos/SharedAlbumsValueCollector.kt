package com.evsatro.evsatro.ui.photos

import androidx.paging.PagingData
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem

class SharedAlbumsValueCollector(private val vm: PhotosRootVM) : suspend (PagingData<AlbumItem>) -> Unit {
    override suspend fun invoke(value: PagingData<AlbumItem>) {
        // Writes to albumsTabFlow, the same target as album search results.
        vm.albumsTabFlow.value = value
    }
}
