/*
 * Forwards a long press with the holder's adapter position. It returns false, so the press is not
 * consumed, when the position is negative or no listener is set.
 */
package app.timeline

import android.view.View
import com.evsatro.evsatro.ui.photos.timeline.PhotoVH

class PhotoLongClickListener(
    private val viewHolder: PhotoVH, private val listener: ((Int) -> Boolean)?
) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        val pos = viewHolder.adapterPosition
        return if (pos >= 0) {
            listener?.invoke(pos) ?: false
        } else {
            false
        }
    }
}
