/*
 * Holds one album row's view, and reads the cover corner radius in pixels from app resources once,
 * when the companion first loads.
 */
package albums.select

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.evsatro.evsatro.tool.appContext
import com.telkomsigma.mobilecloudbisnis.R

class AlbumViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object {
        val cornerRadius =
            appContext.resources.getDimensionPixelSize(R.dimen.albums_selector_item_corner_radius)
    }
}
