package com.evsatro.evsatro.ui.photos.share

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem

/**
 * The dialog_share_album destination that the album screens' share buttons open with the album
 * under "album_item". It shows nothing of its own: it opens the album's create-link screen, in edit
 * mode when the album is already shared, and that navigation takes this dialog off the back stack.
 */
class ConfigureLinkDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val album = requireArguments().getParcelable<AlbumItem>("album_item") ?: return dismiss()
        if (savedInstanceState == null) ShareLinkHelper.openAlbumCreateLink(findNavController(), album, album.isShared)
    }
}
