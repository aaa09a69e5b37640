/*
 * Builds the NavDirections for each move away from the album screen. Every companion factory packs
 * its arguments into a new Bundle and pairs that bundle with a destination id in the private
 * Direction type. The navigation controller then reads both through actionId and arguments. The
 * private constructor leaves the factories as the only entry point.
 */
package albumcontent

import android.os.Bundle
import androidx.navigation.NavDirections
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.telkomsigma.mobilecloudbisnis.R

/**
 * Navigation from the album screen. The album goes under "album_item", the key its destinations
 * read.
 */
class AlbumContentFragmentDirections private constructor() {

    /**
     * Holds the destination id and bundle exactly as given; nothing here checks them.
     */
    private data class Direction(override val actionId: Int, override val arguments: Bundle) : NavDirections

    companion object {
        fun actionAlbumContentFragmentToAlbumAddPhotosFragment(argAlbum: AlbumItem): NavDirections =
            Direction(R.id.fragment_album_add_photos, Bundle().apply { putParcelable("album_item", argAlbum) })

        /**
         * A null album is still written, so the destination finds the album_item key present with
         * a null value.
         */
        fun actionToAlbumContentMenu(argAlbum: AlbumItem?): NavDirections =
            Direction(R.id.fragment_albums_actions, Bundle().apply { putParcelable("album_item", argAlbum) })

        /**
         * Any of the three values may be null; each is stored under its key either way.
         */
        fun actionAlbumToConfigureLinkDialog(argAlbum: AlbumItem?, alias: String?, sharedLink: SharedLinkItem?): NavDirections =
            Direction(R.id.dialog_share_album, Bundle().apply {
                putParcelable("album_item", argAlbum)
                putString("alias", alias)
                putParcelable("shared_link", sharedLink)
            })

        /**
         * The rename flag travels next to the album under show_rename_layout, and the target is
         * fragment_open_album.
         */
        fun actionToRenameAlbumFragment(argAlbum: AlbumItem, argShowRenameLayout: Boolean): NavDirections =
            Direction(R.id.fragment_open_album, Bundle().apply {
                putParcelable("album_item", argAlbum)
                putBoolean("show_rename_layout", argShowRenameLayout)
            })
    }
}
