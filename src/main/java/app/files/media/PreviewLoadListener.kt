/*
 * Glide listener for one bound page that swaps the loading spinner for the image or for the
 * failure notice when the request ends. Both callbacks return false, so Glide still delivers the
 * result or the error drawable to the target itself.
 */
package app.files.media

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikefiles.core.dto.FileItem
import kotlinx.android.synthetic.main.item_full_screen_photo.view.*

class PreviewLoadListener(
    private val holder: PhotoViewHolder,
    private val item: FileItem
) : RequestListener<Drawable> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        // Logs the error together with the item's preview URL; e may be null.
        logError("FilesMediaVH", "Preview failed to load, e = ${e?.message}, preview url = ${item.previewUrl}", e)
        holder.rootView?.failed_to_load?.setVisibleOrGone(true)
        holder.rootView?.loading?.setVisibleOrGone(false)
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        // Only the spinner is hidden here, because Glide sets the image.
        holder.rootView?.loading?.setVisibleOrGone(false)
        return false
    }
}
