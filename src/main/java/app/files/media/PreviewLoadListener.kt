package app.files.media

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.engine.GlideException
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikefiles.core.dto.FileItem
import kotlinx.android.synthetic.main.item_full_screen_photo.view.*

class PreviewLoadListener(
    private val holder: PhotoViewHolder,
    private val item: FileItem
) : o3.e_2<Drawable> {

    // On failure, logs the preview URL and swaps the spinner for the failure view.
    override fun b(e: GlideException?) {
        logError("FilesMediaVH", "Preview failed to load, e = ${e?.message}, preview url = ${item.previewUrl}", e)
        holder.rootView?.failed_to_load?.setVisibleOrGone(true)
        holder.rootView?.loading?.setVisibleOrGone(false)
    }

    // Hides only the spinner; the failure view stays hidden as bind left it.
    override fun a(resource: Drawable?) {
        holder.rootView?.loading?.setVisibleOrGone(false)
    }
}
