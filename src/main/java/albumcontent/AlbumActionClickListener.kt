/*
 * Dispatches clicks on album actions by the actionId fixed at construction, running each branch
 * against the album content fragment inside a with block. Id 0 clears focus from the name field,
 * then calls renameAlbum. Id 1 and any other id branch on args.flashbacksMode. One path copies
 * every photo from vm.photosData into selectedPhotoItems. The other makes the current album the
 * only entry of vm.selectedAlbumItems. Each path then opens a sheet or navigates. Id 2 sets
 * addPhotosOnStart before opening the picker.
 */
package albumcontent

import android.os.Bundle
import android.view.View
import com.evsatro.evsatro.ui.photos.PhotosOpBaseFragment
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment
import com.evsatro.evsatro.ui.view.FontEditText
import com.telkomsigma.mobilecloudbisnis.R
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment

class AlbumActionClickListener(private val fragment: AlbumContentFragment, private val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        with(this.fragment) {
            when (actionId) {
                0 -> {
                    (requireView().findViewById<View>(R.id.album_name_text_edit) as FontEditText?)?.clearFocus()
                    renameAlbum()
                    return
                }
                1 -> {
                    if (args.flashbacksMode) {
                        // The selection is rebuilt from scratch, keyed by photo id, so a repeated
                        // id keeps only the last item; a null photosData leaves it empty.
                        selectedPhotoItems.clear()
                        val list = vm.photosData.value
                        list?.forEach { selectedPhotoItems.put(it.id, it) }
                        showPhotosSheet(albumItem = null, flashbackFlag = args.flashbacksMode)
                    } else {
                        vm.selectedAlbumItems.clear()
                        // album!! throws if no album is set; after this the map holds exactly one
                        // entry.
                        vm.selectedAlbumItems[album!!.id] = album!!
                        NavHostFragment.findNavController(this).navigate(R.id.fragment_albums_actions, bundleOf("title" to (requireView().findViewById<View>(R.id.album_name_text_edit) as FontEditText?)?.text.toString()), null)
                    }
                    return
                }
                2 -> {
                    addPhotosOnStart = true
                    NavHostFragment.findNavController(this).navigate(R.id.fragment_picker, null, null)
                    return
                }
                else -> {
                    // Any id other than 0, 1 or 2 lands here, negative ids included.
                    if (args.flashbacksMode) {
                        // In flashbacks mode the create-album screen is opened with both flags and
                        // a selection of all photos, instead of the picker.
                        val bundle = Bundle()
                        bundle.putBoolean("add_photos_on_start", true)
                        bundle.putBoolean("backToFlashbacks", true)
                        selectedPhotoItems.clear()
                        val list = vm.photosData.value
                        list?.forEach { selectedPhotoItems.put(it.id, it) }
                        NavHostFragment.findNavController(this).navigate(R.id.fragment_create_album, bundle, null)
                    } else {
                        addPhotosOnStart = true
                        NavHostFragment.findNavController(this).navigate(R.id.fragment_picker, null, null)
                    }
                    return
                }
            }
        }
    }
}
