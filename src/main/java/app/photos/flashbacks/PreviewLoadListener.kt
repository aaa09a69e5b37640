/*
 * Reacts to the Glide thumbnail request for one view holder. It hides the spinner on success, and
 * on error it logs and shows the failure state.
 */
package app.photos.flashbacks

import android.graphics.drawable.Drawable
import app.photos.flashbacks.FlashbackViewHolder.Companion.showLoadFailed
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import kotlinx.android.synthetic.main.item_flashback.view.*

class PreviewLoadListener(
    private val viewHolder: FlashbackViewHolder
) : RequestListener<Drawable> {
    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        viewHolder.view.loading?.setVisibleOrGone(false)
        // Returning false lets Glide go on to put the drawable into the target.
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        logError("FlashbacksVH", "Preview failed to load, e = ${e?.message}", e)
        // The failure view appears only if the row is currently shown; returning false keeps
        // Glide's own error handling.
        viewHolder.showLoadFailed()
        return false
    }
}
