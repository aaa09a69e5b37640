/*
 * Binds file and folder entries into list rows. Each row shows a name, a subtitle, shared and
 * offline badges, a Glide-loaded thumbnail, and cancel, actions and checkbox controls. Rows come
 * from the ListAdapter's diffed currentList. onBindViewHolder reads the settings flags and
 * callback fields each time a row is bound, so changing them only affects rows bound afterwards.
 * Row clicks and selection state belong to the interaction controller, which setAllSelected also
 * drives.
 */
package com.evsatro.evsatro.ui.files.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.getDrawable
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.getMimeTypeOfFile
import androidx.core.view.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.FileItem.IconType
import com.evsatro.cloudikefiles.core.dto.FileItem.OfflineStatus
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.dto.OperationUpload
import com.telkomsigma.mobilecloudbisnis.R
import diff.FileItemDiffCallback
import com.evsatro.evsatro.ui.files.utils.getLocalFile
import com.evsatro.evsatro.ui.files.utils.isShared
import kotlinx.android.synthetic.main.files_list_item.view.*
import com.bumptech.glide.signature.MediaStoreSignature
import ui.click.ActionClickListener
import ui.click.MenuClickListener

class FilesAdapter : ListAdapter<FileItem, FilesAdapter.ViewHolder>(FileItemDiffCallback) {

    companion object {
        /**
         * Pixel size is read from resources once, on first access. It is passed to override so
         * image and video thumbnails decode at icon size instead of full resolution.
         */
        val imgSize: Int by lazy {
            appContext.resources.getDimensionPixelSize(R.dimen.files_item_icon_size)
        }
        private val roundedCorners: Int by lazy {
            appContext.resources.getDimensionPixelSize(R.dimen.files_item_icon_rounded_corners)
        }
        /**
         * One options instance is shared by every thumbnail request. It crops to fill the target
         * first and then rounds the corners of that cropped result.
         */
        val requestOptions: RequestOptions by lazy {
            RequestOptions().transform(
                CenterCrop(), RoundedCorners(roundedCorners)
            )
        }
    }

    /**
     * Flags read on every bind. selectionMode hides the buttons frame, greys out files and drops
     * click handlers on file rows. readOnly hides the cancel and actions buttons and lets
     * checkboxes show on files.
     */
    class AdapterSettings {
        var selectionMode: Boolean = false
        var readOnly: Boolean = false
    }

    val settings = AdapterSettings()

    var interactionController: ItemInteractionController? = null

    var onShowActionsClick: ((FileItem) -> Unit)? = null
    var commitCallback: (() -> Unit)? = null
    var onCancelClick: ((FileItem) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = currentList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Fields are copied into locals so one bind uses a single consistent set of callbacks,
        // controller and settings.
        val item = currentList[position]
        val controller = interactionController
        val onShowActionsClick = this.onShowActionsClick
        val onCancelClick = this.onCancelClick
        val settings = this.settings

        val itemView = holder.itemView

        val frameButtons = itemView.findViewById<FrameLayout>(R.id.buttons_frame)
        frameButtons.setVisibleOrGone(!settings.selectionMode)

        val iconShared = itemView.icon_shared
        iconShared.setVisibleOrGone(item.isShared())

        // Folders never show an offline badge or subtitle, and always get the fixed folder
        // drawable.
        if (item.isDirectory) {
            val iconOffline = itemView.findViewById<AppCompatImageView>(R.id.icon_offline)
            iconOffline.setVisibleOrGone(false)

            val status = itemView.status
            status.setVisibleOrGone(false)
            itemView.name.text = item.name

            val filesIconRes = R.drawable.icon_list_folder

            // The drawable is still loaded through Glide so that any earlier request aimed at this
            // recycled ImageView is replaced rather than finishing later over it.
            Glide.with(itemView)
                .load(
                    getDrawable(filesIconRes, App.instance.currentActivity)
                )
                .into(itemView.thumb)
        } else {
            itemView.name.text = item.name

            val iconOffline = itemView.findViewById<AppCompatImageView>(R.id.icon_offline)
            iconOffline.setVisibleOrGone(item.offlineStatus == OfflineStatus.AVAILABLE
            )

            val status = itemView.status
            status.text = FilesHelper.getFileSubtitle(item, false)

            status.setVisibleOrGone(true)

            // While offline copying is in progress or has failed, the processing drawable replaces
            // any real thumbnail.
            if (item.offlineStatus == OfflineStatus.PROCESSING ||
                item.offlineStatus == OfflineStatus.ERROR
            ) {
                Glide.with(itemView)
                    .load(
                        getDrawable(
                            R.drawable.ic_fileitem_processing,
                            App.instance.currentActivity
                        )
                    )
                    .into(itemView.thumb)
            } else {
                val filesIconRes = FilesHelper.getFileIconRes(item)
                val filePlaceholder = getDrawable(filesIconRes, App.instance.currentActivity)

                // Only image and video items try to load a real preview; every other type shows
                // its type icon.
                when (item.iconType) {
                    IconType.IMAGE, IconType.VIDEO -> {
                        val cachedFile = item.getLocalFile()
                        // With neither a local copy nor a small-thumbnail URL there is nothing to
                        // load, so the type icon is shown directly.
                        if (cachedFile == null && item.thumbSmallUrl.isNullOrEmpty()) {
                            Glide.with(itemView)
                                .load(filePlaceholder)
                                .into(itemView.thumb)
                        } else {
                            val glideFile =
                                if (cachedFile != null) {
                                    // A local copy is preferred over the URL. The signature
                                    // includes the file's lastModified, so an edited file gets a
                                    // new cache key instead of a stale cached preview. The mime
                                    // type falls back to one derived from the file itself.
                                    Glide.with(itemView).load(cachedFile)
                                        .signature(
                                            MediaStoreSignature(
                                                item.mimeType ?: getMimeTypeOfFile(cachedFile),
                                                cachedFile.lastModified(),
                                                0
                                            )
                                        )
                                } else {
                                    Glide.with(itemView).load(item.thumbSmallUrl)
                                }

                            // The type icon serves both as placeholder while loading and as the
                            // fallback when loading fails.
                            glideFile.override(imgSize)
                                .placeholder(filePlaceholder)
                                .error(filePlaceholder)
                                .apply(requestOptions)
                                .into(itemView.thumb)
                        }
                    }
                    else -> {
                        Glide.with(itemView)
                            .load(filePlaceholder)
                            .into(itemView.thumb)
                    }
                }

            }
        }

        // In selection mode only folders stay clickable. Otherwise clicks are routed through the
        // controller with this row's position and path.
        if (controller != null && (item.isDirectory || !settings.selectionMode)) {
            controller.bindItem(
                itemView.layout_clickable,
                position,
                item,
                item.path
            )
        } else {
            // Listeners are cleared so a recycled view does not keep firing for the item it showed
            // before.
            itemView.layout_clickable.setOnClickListener(null)
            itemView.layout_clickable.setOnLongClickListener(null)
        }

        // A row counts as in progress only while its operation is an upload or a download.
        val isInProgress =
            item.operation.let { it is OperationUpload || it is OperationDownload }

        itemView.findViewById<AppCompatImageView>(R.id.button_cancel).setVisibleOrGone(
            isInProgress && !settings.readOnly
        )

        // This visibility depends on the cancel button's state set just above, so the two steps
        // must stay in this order.
        itemView.findViewById<View>(R.id.button_show_actions).setVisibleOrGone(!controller!!.isMultipleChoice() &&
                    !itemView.button_cancel.isVisible &&
                    !settings.readOnly
        )

        val checkBox = itemView.findViewById<AppCompatCheckBox>(R.id.button_checkbox)

        // The checkbox appears only when neither button above is shown. Example: a read-only file
        // with no transfer has cancel hidden and actions hidden, so its checkbox shows.
        checkBox.setVisibleOrGone((settings.readOnly && !item.isDirectory ||
                    controller.isMultipleChoice()) &&
                    !itemView.button_show_actions.isVisible &&
                    !itemView.button_cancel.isVisible
        )

        // A hidden checkbox is forced to unchecked so a recycled row cannot carry over a stale
        // checked state.
        checkBox.isChecked = checkBox.isVisible && controller.isSelected(item.path)

        // Files are greyed out while in selection mode or while a transfer is running
        itemView.findViewById<View>(R.id.layout_disabled).setVisibleOrGone(!item.isDirectory && (settings.selectionMode || isInProgress)
        )

        val buttonOpenActions = itemView.findViewById<AppCompatImageView>(
            R.id.button_show_actions
        )
        // New click listeners are set on every bind, so each one captures this row's current item.
        buttonOpenActions.setOnClickListener(ActionClickListener(onShowActionsClick, 0, item))
        val buttonCancel = itemView.findViewById<AppCompatImageView>(R.id.button_cancel)
        buttonCancel.setOnClickListener(MenuClickListener(onCancelClick, 0, item))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.files_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onCurrentListChanged(
        prevList: MutableList<FileItem>,
        newList: MutableList<FileItem>
    ) {
        // Called after the ListAdapter has committed a new list, whether it was diffed or
        // replaced.
        commitCallback?.invoke()
    }

    /**
     * Selects or clears every path in the current list at once. It does nothing when no controller
     * is set.
     */
    fun setAllSelected(value: Boolean) {
        val ids = currentList.map { it.path }
        interactionController?.setIdsSelected(ids, value)
    }

}
