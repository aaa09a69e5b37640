/*
 * Calls renameAlbum when the keyboard reports an unspecified or done action.
 */
package albumcontent

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment

class AlbumTitleEditorActionListener(private val fragment: AlbumContentFragment) :
    TextView.OnEditorActionListener{
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
            fragment.renameAlbum()
        }
        // Returning false leaves the action unconsumed, so default editor handling still runs.
        return false
    }
}
