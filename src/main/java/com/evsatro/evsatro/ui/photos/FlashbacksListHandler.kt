/*
 * Receives a photo list, sorts a copy with PhotoCreatedComparator and posts the sorted list to
 * vm.photosEvents.
 */
package com.evsatro.evsatro.ui.photos

import app.photos.listeners.PhotoCreatedComparator
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem

class FlashbacksListHandler(private val vm: PhotosRootVM) : Function1<List<PhotoItem>, Unit> {
    override fun invoke(list: List<PhotoItem>) {
        vm.photosEvents.postValue(
            list.sortedWith(PhotoCreatedComparator<PhotoItem>())
        )
    }
}
