/*
 * Handles menu clicks by actionId: 0 calls navigateBackSafely, and every other id shows the photos
 * sheet for the fragment's current album with the flashback flag off.
 */
package albumcontent

import android.view.View
import com.evsatro.evsatro.ui.photos.PhotosOpBaseFragment
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment

class AlbumMenuClickListener(private val fragment: AlbumContentFragment, private val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        with(this.fragment) {
            when (actionId) {
                0 -> {
                    navigateBackSafely()
                    return
                }
                else -> {
                    showPhotosSheet(albumItem = album, flashbackFlag = false)
                    return
                }
            }
        }
    }
}
