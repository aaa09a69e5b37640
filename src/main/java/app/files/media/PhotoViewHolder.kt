/*
 * Holds one full-screen page's inflated root view for the photo adapter.
 */
package app.files.media

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PhotoViewHolder(
    val rootView: View
) : RecyclerView.ViewHolder(rootView) {

    companion object {
        const val VIEW_TYPE = 0
    }
}
