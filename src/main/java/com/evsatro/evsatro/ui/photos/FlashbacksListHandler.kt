package com.evsatro.evsatro.ui.photos

import app.photos.listeners.PhotoCreatedComparator

class FlashbacksListHandler(private val vm: PhotosRootVM) : Function1<List<Any>, Unit> {
    override fun invoke(list: List<Any>) {
        // Order comes from PhotoCreatedComparator; an empty list is passed on empty.
        vm.photosEvents.i(
            list.sortedWith(PhotoCreatedComparator())
        )
    }
}
