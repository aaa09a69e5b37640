/*
 * Keeps renameMode in step with the album name field's focus and animates a bottom line in or out.
 */
package albumcontent

import android.animation.ValueAnimator
import android.view.View
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment
import app.ui.listeners.BottomLineAnimationListener

class AlbumNameFocusChangeListener(private val fragment: AlbumContentFragment) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        with(this.fragment) {
            val from: Float
            val to: Float
            // The toolbar and name field are rebuilt only when focus actually flips renameMode, so
            // a repeated event with the same state skips them.
            if (renameMode != hasFocus) {
                renameMode = hasFocus
                setupToolbar()
                resetNameField()
            }
            if (hasFocus) {
                // Gaining focus turns multiple-choice mode off if it was on.
                itemInteractionController?.let {
                    if (it.isMultipleChoice()) {
                        itemInteractionController!!.setMultipleChoiceMode(false)
                    }
                }
            }
            // Gaining focus animates from 0 to 1 over 250 ms; losing it runs from 1 to 0 over 5
            // ms.
            if (hasFocus) {
                from = 0f
            } else  {
                from = 1f
            }
            if (hasFocus) {
                to = 1f
            } else {
                to = 0f
            }
            val anim = ValueAnimator.ofFloat(from, to)
            anim.addUpdateListener(BottomLineAnimationListener(this@AlbumNameFocusChangeListener.fragment, 1))
            anim.duration = if (hasFocus) 250L else 5L
            anim.start()
        }
    }
}
