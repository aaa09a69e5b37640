/*
 * Holds an album card view and its interaction controller, plus the shared cover inset in pixels
 * used while selected.
 */
package albums

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.dpToPx

class MemoriesAlbumViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        val selectedPadding = dpToPx(16)
    }

    var interactionController: ItemInteractionController? = null
}
