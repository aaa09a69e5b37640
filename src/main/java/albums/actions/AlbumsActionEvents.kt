package albums.actions

import com.evsatro.cloudikephotos.features.albums.data.AlbumItem

/**
 * Actions the albums action sheet posts to the photos screens through PhotosRootVM.events:
 * AlbumChosen asks to rename the album, OpenAlbum to edit its shared link.
 */
sealed class AlbumsActionEvents {
    data class AlbumChosen(val album: AlbumItem) : AlbumsActionEvents()
    data class OpenAlbum(val album: AlbumItem) : AlbumsActionEvents()
}
