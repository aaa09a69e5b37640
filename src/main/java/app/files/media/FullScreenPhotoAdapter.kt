/*
 * Shows each FileItem full screen in a pager. Images go into a zoomable view loaded by Glide, and
 * other items get a player view whose progress controls are lifted above the bars. Rows are diffed
 * by FileItemDiffCallback. Each image request reports back through PreviewLoadListener, which
 * hides the spinner or shows the failure notice. Taps on a photo go to the optional listener.
 */
package app.files.media

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import diff.FileItemDiffCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.signature.MediaStoreSignature
import com.evsatro.evsatro.tool.actionBarHeight
import com.evsatro.evsatro.tool.sysNavBarHeight
import com.evsatro.evsatro.ui.files.utils.getLocalFile
import com.evsatro.evsatro.ui.files.utils.isImage
import com.evsatro.evsatro.ui.files.utils.isVideo
import com.evsatro.evsatro.ui.utils.getMimeTypeOfFile
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.telkomsigma.mobilecloudbisnis.R
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase
import kotlinx.android.synthetic.main.item_full_screen_photo.view.*

class FullScreenPhotoAdapter(
    private val emptyAction: () -> Unit,
    private val onZoomChanged: (Int, Int, Float) -> Unit
) : ListAdapter<FileItem, RecyclerView.ViewHolder>(FileItemDiffCallback) {

    // Receives single taps on a displayed photo.
    interface ItemListener {
        fun onPhotoTap()
    }

    var listener: ItemListener? = null

    override fun getItemCount(): Int {
        return currentList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        PhotoViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_full_screen_photo, parent, false)
        )

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as PhotoViewHolder
        val item: FileItem = currentList[position]
        // Takes the listener as it is at bind time, so a tap reaches whichever listener was set
        // when this row was bound, not a later replacement.
        val listener = listener
        val view = vh.rootView

        // Resets every state view first because holders are recycled across items; the failure
        // notice starts hidden and the spinner shows only for images.
        view.failed_to_load.setVisibleOrGone(false)
        view.player_view.setVisibleOrGone(item.isVideo())
        view.photo_img.setVisibleOrGone(item.isImage())
        view.loading.setVisibleOrGone(item.isImage())

        if (item.isImage()) {
            view.photo_img.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN)
            view.photo_img.setSingleTapListener { listener?.onPhotoTap() }
            view.photo_img.setScaleEnabled(true)
            view.photo_img.setDoubleTapEnabled(true)

            // A local copy is loaded from disk with a cache key built from its mime type and
            // modification time, so an edited file misses the cache; with no local file, the
            // preview URL is loaded instead.
            val file = item.getLocalFile()
            (file?.let {
                Glide.with(view)
                    .load(file)
                    .signature(
                        MediaStoreSignature(
                            item.mimeType ?: getMimeTypeOfFile(it),
                            it.lastModified(),
                            0
                        )
                    )
            } ?: Glide.with(view)
                .load(item.previewUrl))
                .priority(Priority.HIGH)
                .listener(PreviewLoadListener(vh, item))
                .into(view.photo_img)
        } else {
            // Rows that are not images raise the video progress controls by the action bar height
            // plus the navigation bar height.
            val lp = view.video_progress_controls.layoutParams as FrameLayout.LayoutParams
            lp.bottomMargin = actionBarHeight + sysNavBarHeight
            view.video_progress_controls.layoutParams = lp
        }

        // Tags the row by position; for example, position 3 gives the tag View3.
        vh.rootView.tag = "View$position"
    }
}
