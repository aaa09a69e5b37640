/*
 * Brings the media fragment's controls back whenever the system UI becomes fully visible again.
 */
package app.files.media

import android.view.View
import com.evsatro.evsatro.ui.files.open.FilesMediaFragment

class SystemUiVisibilityListener(
    private val fragment: FilesMediaFragment,
) : View.OnSystemUiVisibilityChangeListener {

    override fun onSystemUiVisibilityChange(visibility: Int) {
        fragment.run {
            // Zero means no visibility flags are set.
            if (visibility == 0) {
                showControls()
            }
        }
    }
}
