/*
 * Handles album action clicks by code. Code 0 navigates the fragment to album creation. Any other
 * code opens the album link flow for the first of the view model's selected albums, which must not
 * be empty because first() throws on an empty collection.
 */
package albums

import android.view.View
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.evsatro.evsatro.ui.photos.share.ShareLinkHelper
import com.telkomsigma.mobilecloudbisnis.R
import androidx.navigation.fragment.findNavController

class AlbumsClickListener constructor(
    private val fragment: AlbumsFragment,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> fragment.findNavController().navigate(R.id.fragment_create_album, null, null)

            else -> {
                val controller = fragment.findNavController()
                val item = fragment.vm.selectedAlbumItems.values.first()
                ShareLinkHelper.openAlbumCreateLink(controller, item, false)
            }
        }
    }

}
