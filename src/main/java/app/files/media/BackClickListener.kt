/*
 * Routes a back-button click to navigateBackSafely on whichever fragment type kind names.
 */
package app.files.media

import android.view.View
import com.evsatro.evsatro.ui.files.FilesOpBaseFragment
import com.evsatro.evsatro.ui.files.open.FilesMediaFragment
import com.evsatro.evsatro.ui.files.open.OpenWithFragment

class BackClickListener(
    private val fragment: FilesOpBaseFragment,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Kind 0 must pair with a FilesMediaFragment and every other kind with an
        // OpenWithFragment, or the cast throws.
        when (kind) {
            0 -> (fragment as FilesMediaFragment).navigateBackSafely()
            else -> (fragment as OpenWithFragment).navigateBackSafely()
        }
    }
}
