/*
 * Pushes each album search page stream into vm.albumsTabFlow, replacing whatever value that flow
 * held before.
 */
package com.evsatro.evsatro.ui.photos

import androidx.paging.PagingData
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem

class AlbumsSearchDataCollector(private val vm: PhotosRootVM) : suspend (PagingData<AlbumItem>) -> Unit {
    override suspend fun invoke(value: PagingData<AlbumItem>) {
        vm.albumsTabFlow.value = value
    }
}
