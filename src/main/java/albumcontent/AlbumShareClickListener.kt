/*
 * Starts share-link creation from the album screen by actionId. Id 0 in flashbacks mode fills
 * selectedPhotoItems with every photo and opens link creation by item count. Outside that mode it
 * makes the current album the sole entry of vm.selectedAlbumItems and opens link creation for that
 * album. Any other id uses the existing selectedPhotoItems size without rebuilding it.
 */
package albumcontent

import android.view.View
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment
import com.evsatro.evsatro.ui.photos.share.ShareLinkHelper
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment

class AlbumShareClickListener(private val fragment: AlbumContentFragment, private val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        with(this.fragment) {
            when (actionId) {
                0 -> {
                    if (args.flashbacksMode) {
                        selectedPhotoItems.clear()
                        val list = vm.photosData.value
                        list?.forEach { selectedPhotoItems.put(it.id, it) }
                        ShareLinkHelper.openItemsCountCreateLink(NavHostFragment.findNavController(this), selectedPhotoItems.size)
                    } else {
                        vm.selectedAlbumItems.clear()
                        vm.selectedAlbumItems[album!!.id] = album!!
                        // first() is this album, because the map was just cleared and given one
                        // entry.
                        ShareLinkHelper.openAlbumCreateLink(NavHostFragment.findNavController(this), vm.selectedAlbumItems.values.first(), false)
                    }
                    return
                }
                else -> {
                    ShareLinkHelper.openItemsCountCreateLink(NavHostFragment.findNavController(this), selectedPhotoItems.size)
                    return
                }
            }
        }
    }
}
