package app.photos.flashbacks

import android.graphics.drawable.Drawable
import app.photos.flashbacks.FlashbackViewHolder.Companion.showLoadFailed
import com.bumptech.glide.load.engine.GlideException
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import kotlinx.android.synthetic.main.item_flashback.view.*

class PreviewLoadListener(
    private val viewHolder: FlashbackViewHolder
) : o3.e_2<Drawable> {
    // On success only the spinner is hidden; the image itself is set by the into() target.
    override fun a(resource: Drawable?) {
        viewHolder.view.loading?.setVisibleOrGone(false)
    }

    // A failure is logged with its exception and the cell switches to the failed indicator.
    override fun b(e: GlideException?) {
        logError("FlashbacksVH", "Preview failed to load, e = ${e?.message}", e)
        viewHolder.showLoadFailed()
    }
}
