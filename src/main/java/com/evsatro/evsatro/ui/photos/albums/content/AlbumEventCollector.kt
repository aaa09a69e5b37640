/*
 * Refetches the fragment's album content for each deleted, updated or changed album event, and
 * ignores any other event type.
 */
package com.evsatro.evsatro.ui.photos.albums.content

import albumevents.AlbumChanged
import albumevents.AlbumDeleted
import albumevents.AlbumEvent
import albumevents.AlbumUpdated
import kotlinx.coroutines.flow.FlowCollector

class AlbumEventCollector(
    private val fragment: AlbumContentFragment
) : FlowCollector<AlbumEvent> {
    override suspend fun emit(value: AlbumEvent) {
        when (value) {
            is AlbumDeleted,
            is AlbumUpdated,
            is AlbumChanged -> fragment.reloadAlbum()
            else -> {}
        }
    }
}
