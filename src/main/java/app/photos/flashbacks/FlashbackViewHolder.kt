/*
 * Holds an item_flashback row and offers a failure display shared by the adapter and the preview
 * load listener.
 */
package app.photos.flashbacks

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import kotlinx.android.synthetic.main.item_flashback.view.*

class FlashbackViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    companion object {
        fun FlashbackViewHolder.showLoadFailed() {
            view.apply {
                // The spinner is swapped for the failure view only while the row is shown on
                // screen.
                if (isShown) {
                    loading.setVisibleOrGone(false)
                    failed_to_load.setVisibleOrGone(true)
                }
            }
        }
    }
}
