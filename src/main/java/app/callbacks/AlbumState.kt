/*
 * Models whether an album is chosen: None, or Selected holding one AlbumItem.
 */
package app.callbacks

import com.evsatro.cloudikephotos.features.albums.data.AlbumItem

sealed class AlbumState {
    object None : AlbumState()
    class Selected(val albumItem: AlbumItem) : AlbumState()
}
