/*
 * Shows the fragment's controls when system UI visibility flags return to zero, meaning no hide
 * flags are set.
 */
package app.photos.flashbacks

import android.view.View
import com.evsatro.evsatro.ui.photos.flashbacks.FlashbacksFragment

class FlashbacksVisibilityListener(val fragment: FlashbacksFragment) :
    View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        if (visibility == 0) fragment.showControls()
    }
}
