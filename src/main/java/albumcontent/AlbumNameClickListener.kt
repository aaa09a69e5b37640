/*
 * Handles clicks tied to the album name field by actionId. Id 0 calls navigateBackSafely when
 * showRenameLayout is set; otherwise it resets the name field and clears its focus. Any other id
 * passes the field to requestFocusForEditText.
 */
package albumcontent

import android.view.View
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment
import com.evsatro.evsatro.ui.utils.requestFocusForEditText
import com.evsatro.evsatro.ui.view.FontEditText
import com.telkomsigma.mobilecloudbisnis.R

class AlbumNameClickListener(private val fragment: AlbumContentFragment, private val actionId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        with(this.fragment) {
            when (actionId) {
                0 -> {
                    if (showRenameLayout) {
                        navigateBackSafely()
                    } else {
                        resetNameField()
                        (requireView().findViewById<View>(R.id.album_name_text_edit) as FontEditText?)?.clearFocus()
                    }
                    return
                }
                else -> {
                    // Unlike the nullable cast under id 0, this cast throws if the view is missing
                    // or is not a FontEditText.
                    val text = requireView().findViewById<View>(R.id.album_name_text_edit) as FontEditText
                    requestFocusForEditText(text)
                    return
                }
            }
        }
    }
}
