/*
 * Forwards each album item it is invoked with to the fragment's openAlbum.
 */
package com.evsatro.evsatro.ui.photos.albums

import com.evsatro.cloudikephotos.features.albums.data.AlbumItem

internal class SeasonAlbumOpenCallback(
    private val fragment: AlbumsFragment,
) : Function1<AlbumItem, Unit> {
    override fun invoke(item: AlbumItem) = fragment.openAlbum(item)
}
