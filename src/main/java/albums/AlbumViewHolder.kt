/*
 * Holds one album row and the interaction controller the adapter copies onto it on bind. The
 * companion computes cover padding and corner radius in pixels once, on first use, so appContext
 * must be ready by then.
 */
package albums

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.dpToPx
import com.telkomsigma.mobilecloudbisnis.R

class AlbumViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    var interactionController: ItemInteractionController? = null

    companion object {
        val coverPadding = dpToPx(16)
        val coverCornerRadius =
            appContext.resources.getDimensionPixelSize(R.dimen.albums_item_corner_radius)
    }
}
