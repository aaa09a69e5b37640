/*
 * Bottom sheet offering actions on the items currently selected in the files screen's view model.
 * Each row is shown or hidden according to how many items are selected, whether any is a folder,
 * and whether any has a local copy. Tapping a row runs one of the lambda properties, which the
 * caller assigns. When exactly one file is selected, the header shows its name, offline and shared
 * icons, subtitle and thumbnail. Two subscriptions re-bind that header whenever the upload queue
 * or offline storage emits the same path, and both are disposed in onDismiss.
 */
package com.evsatro.evsatro.ui.files

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.getDrawable
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.files.adapter.FilesAdapter
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.telkomsigma.mobilecloudbisnis.R
import com.evsatro.evsatro.ui.files.utils.getLocalFile
import com.evsatro.evsatro.ui.files.utils.isShared
import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.Ref

class FilesActionSheet : BaseBottomSheetDialogFragment() {

    companion object {
        /**
         * Chooses the header image. Items whose offline status is PROCESSING or ERROR get the
         * processing icon. IMAGE and VIDEO items load a local file URI if one exists, else the
         * small thumbnail URL, and fall back to the type icon when both are empty. Any other icon
         * type gets only its type icon. The item is read through the shared ref, so calls made
         * after a subscription update see the newest item.
         */
        private fun loadThumbnail(itemRef: Ref.ObjectRef<FileItem>, view: View) {
            val itemOfflineProcessing = (
                itemRef.element!!.offlineStatus == FileItem.OfflineStatus.PROCESSING
                        || itemRef.element!!.offlineStatus == FileItem.OfflineStatus.ERROR
                    )
            if (itemOfflineProcessing) {
                Glide.with(view)
                    .load(getDrawable(R.drawable.ic_fileitem_processing, App.instance.currentActivity))
                    .into(view.findViewById(R.id.thumb))
            } else {
                val drawable = getDrawable(
                    FilesHelper.getFileIconRes(itemRef.element!!), App.instance.currentActivity
                )
                if (itemRef.element!!.iconType == FileItem.IconType.IMAGE
                    || itemRef.element!!.iconType == FileItem.IconType.VIDEO
                ) {
                    var thumbUri: String? = null
                    // getLocalFile may return null, leaving thumbUri null; when a local copy
                    // exists it takes priority over the remote URL below.
                    itemRef.element!!.getLocalFile()?.let { thumbUri = Uri.fromFile(it).toString() }
                    if (thumbUri.isNullOrEmpty() && itemRef.element!!.thumbSmallUrl.isNullOrEmpty()) {
                        Glide.with(view)
                            .load(drawable)
                            .into(view.findViewById(R.id.thumb))
                        return
                    }
                    // Example: with no local file and a non-empty thumbSmallUrl, the remote URL is
                    // loaded; with both present, the local URI is loaded.
                    val glideApp = if (thumbUri.isNullOrEmpty()) {
                        Glide.with(view).load(itemRef.element!!.thumbSmallUrl)
                    } else {
                        Glide.with(view).load(thumbUri!!)
                    }
                    // The type icon is the placeholder while loading and the error image if
                    // loading fails; size and request options are the same as FilesAdapter uses.
                    glideApp
                        .override(FilesAdapter.imgSize)
                        .placeholder(drawable)
                        .error(drawable)
                        .apply(FilesAdapter.requestOptions)
                        .into(view.findViewById(R.id.thumb))

                } else {
                    Glide.with(view)
                        .load(drawable)
                        .into(view.findViewById(R.id.thumb))
                }
            }
        }

        /**
         * Fills the single-file header from the item in the ref. The offline icon shows only when
         * status is AVAILABLE, the shared icon follows isShared, and the subtitle comes from
         * FilesHelper and depends on isProcessing. The status line is always made visible here.
         */
        private fun bindItemInfo(view: View, itemRef: Ref.ObjectRef<FileItem>, isProcessing: Boolean) {
            view.findViewById<AppCompatTextView>(R.id.name).text = itemRef.element!!.name

            view.findViewById<AppCompatImageView>(R.id.icon_offline).setVisibleOrGone(
                itemRef.element!!.offlineStatus == FileItem.OfflineStatus.AVAILABLE
            )

            view.findViewById<AppCompatImageView>(R.id.icon_shared).setVisibleOrGone(itemRef.element!!.isShared())

            view.findViewById<TextView>(R.id.status).let {
                it.text = FilesHelper.getFileSubtitle(itemRef.element!!, isProcessing)
                it.setVisibleOrGone(true)
            }
        }
    }

    /**
     * Gets the view model scoped to the activity's current primary fragment; the cast throws
     * ClassCastException if that fragment is not a FilesRootFragment. Being lazy, requireActivity
     * is first called when onCreateView reads the selection.
     */
    private val filesVmLazy = lazy {
        return@lazy ViewModelProvider(
            getCurrentPrimaryFragment(requireActivity().supportFragmentManager) as FilesRootFragment
        )[FilesRootVM::class.java]
    }

    /**
     * The selection is read from the view model on first use in onCreateView.
     */
    private val selectedItemsLazy = lazy {
        return@lazy filesVmLazy.value.selectedItems.values
    }

    /**
     * Set only when a single file, not a folder, is selected; otherwise they stay null, and both
     * are disposed in onDismiss.
     */
    var uploadSubscription: Disposable? = null
    var offlineSubscription: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to true when there are no arguments or the key is absent; false hides the
        // open-with row.
        openWithAvailable = arguments?.getBoolean("open_with_available", true) ?: true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.sheet_files, container, false)
        val items = selectedItemsLazy.value
        val itemsSize = items.size
        // allFiles is true only if no item is a directory, which includes an empty selection.
        // allFilesLocal and allFilesUnAvailable are true as soon as at least one item has a
        // non-empty local path or UNAVAILABLE status. Example: one local file plus one remote file
        // gives allFilesLocal true.
        val allFiles = items.none { it.isDirectory }
        val allFilesLocal = items.any { !it.getLocalFile()?.path.isNullOrEmpty() }
        val allFilesUnAvailable = items.any { it.offlineStatus == FileItem.OfflineStatus.UNAVAILABLE }

        // Exactly one item gets the single-file header, rename and the share/link rows; more than
        // one gets the count header. Offline, download and export need a selection without
        // folders. Delete and both share rows are hidden in full-screen mode, and open-with also
        // needs openWithAvailable. The two share rows are exclusive, chosen by allFilesLocal.
        view.findViewById<ConstraintLayout>(R.id.file_header)
            .setVisibleOrGone(itemsSize == 1)
        view.findViewById<LinearLayoutCompat>(R.id.files_header)
            .setVisibleOrGone(itemsSize > 1)
        view.findViewById<LinearLayoutCompat>(R.id.action_rename)
            .setVisibleOrGone(itemsSize == 1)
        view.findViewById<LinearLayoutCompat>(R.id.action_offline)
            .setVisibleOrGone(allFiles)
        view.findViewById<LinearLayoutCompat>(R.id.action_download)
            .setVisibleOrGone(allFiles)
        view.findViewById<LinearLayoutCompat>(R.id.action_open_with)
            .setVisibleOrGone(openWithAvailable && itemsSize == 1 && allFiles)
        view.findViewById<LinearLayoutCompat>(R.id.action_export)
            .setVisibleOrGone(allFiles)
        view.findViewById<LinearLayoutCompat>(R.id.action_delete)
            .setVisibleOrGone(!fullScreen)
        view.findViewById<LinearLayoutCompat>(R.id.action_create_and_share)
            .setVisibleOrGone(itemsSize == 1 && !fullScreen && !allFilesLocal)
        view.findViewById<LinearLayoutCompat>(R.id.action_copy_and_share)
            .setVisibleOrGone(itemsSize == 1 && !fullScreen && allFilesLocal)
        view.findViewById<LinearLayoutCompat>(R.id.action_remove_link)
            .setVisibleOrGone(itemsSize == 1 && allFilesLocal)

        // The label and click listener are set only when the row is shown; if any item is
        // UNAVAILABLE the label offers moving to offline, otherwise removing from it.
        if (view.findViewById<LinearLayoutCompat>(R.id.action_offline).isVisible()) {
            view.findViewById<AppCompatTextView>(R.id.action_offline_txt)
                .setText(
                    if (allFilesUnAvailable)
                        R.string.a_files_moveToOffline
                    else
                        R.string.a_files_removeFromOffline
                )
            view.findViewById<LinearLayoutCompat>(R.id.action_offline)
                .setOnClickListener { offlineAction.invoke() }
        }

        if (itemsSize == 1) {
            // Mutable holder shared by the header binders and both subscription lambdas, so an
            // emitted newer item replaces the one they all read.
            val itemRef = Ref.ObjectRef<FileItem>()
            itemRef.element = items.first()

            view.findViewById<LinearLayoutCompat>(R.id.action_remove_link)
                .setOnClickListener { removeLinkAction.invoke() }
            view.findViewById<LinearLayoutCompat>(R.id.action_open_with)
                .setOnClickListener { openWithAction.invoke() }
            view.findViewById<LinearLayoutCompat>(R.id.action_rename)
                .setOnClickListener { renameAction.invoke() }
            // Only the share row made visible above gets a click listener.
            if (allFilesLocal) {
                view.findViewById<LinearLayoutCompat>(R.id.action_copy_and_share)
                    .setOnClickListener { copyAndShareAction.invoke() }
            } else {
                view.findViewById<LinearLayoutCompat>(R.id.action_create_and_share)
                    .setOnClickListener { createAndShareAction.invoke() }
            }

            // Folders show only their name; the offline, shared and status views are hidden and no
            // subscriptions are made.
            if (itemRef.element!!.isDirectory) {
                view.findViewById<AppCompatImageView>(R.id.icon_offline).setVisibleOrGone(false)
                view.findViewById<AppCompatImageView>(R.id.icon_shared).setVisibleOrGone(false)
                view.findViewById<AppCompatTextView>(R.id.status).setVisibleOrGone(false)
                view.findViewById<AppCompatTextView>(R.id.name).text = itemRef.element!!.name
            } else {
                // The first bind marks the subtitle as processing only for PROCESSING status;
                // later binds from the subscriptions always pass false.
                bindItemInfo(
                    view, itemRef, itemRef.element!!.offlineStatus == FileItem.OfflineStatus.PROCESSING
                )
                // Keep the header in sync with upload queue and offline storage changes
                offlineSubscription =
                    FileManager.uploader.getQueueObservable(FilesHelper.getSortingType())
                        .subscribe {
                            // Matches by path; if the emitted list lacks this path, the header is
                            // left unchanged.
                            it.firstOrNull { res -> res.path == itemRef.element!!.path }?.let { value ->
                                itemRef.element = value
                                bindItemInfo(view, itemRef, false)
                            }
                        }
                uploadSubscription =
                    FileManager.offline.getStorageObservable(FilesHelper.getSortingType())
                        .subscribe {
                            it.firstOrNull { res -> res.path == itemRef.element!!.path }?.let { value ->
                                itemRef.element = value
                                bindItemInfo(view, itemRef, false)
                                // Storage updates can change offline status and the local file,
                                // both inputs to the thumbnail choice, so only this subscription
                                // reloads it.
                                loadThumbnail(itemRef, view)
                            }
                        }
            }
            // Runs for folders as well as files.
            loadThumbnail(itemRef, view)
        } else {
            // Multi-selection header: the numeric count plus a plural-aware title, so 3 items
            // picks the plural form for 3 and formats 3 into it. An empty selection also lands
            // here and shows 0.
            view.findViewById<AppCompatTextView>(R.id.files_selected_count).text =
                itemsSize.toString()
            view.findViewById<AppCompatTextView>(R.id.files_selected_title).text = resources.getQuantityString(
                R.plurals.l_common_selectedItems,
                itemsSize,
                itemsSize
            )
        }

        // These listeners are set for every selection size; copy and move get no visibility rule
        // in this method.
        view.findViewById<LinearLayoutCompat>(R.id.action_export)
            .setOnClickListener { exportAction.invoke() }
        view.findViewById<LinearLayoutCompat>(R.id.action_download)
            .setOnClickListener { downloadAction.invoke() }
        view.findViewById<LinearLayoutCompat>(R.id.action_copy)
            .setOnClickListener { copyAction.invoke() }
        view.findViewById<LinearLayoutCompat>(R.id.action_move)
            .setOnClickListener { moveAction.invoke() }
        view.findViewById<LinearLayoutCompat>(R.id.action_delete)
            .setOnClickListener { deleteAction.invoke() }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Disposed before calling super so header updates stop when the sheet closes;
        // onDestroyView does not dispose them.
        uploadSubscription?.dispose()
        offlineSubscription?.dispose()
        super.onDismiss(dialog)
    }

    /**
     * Assigned by the caller. Each is read only when its row is tapped, so an unassigned one
     * throws UninitializedPropertyAccessException at that tap.
     */
    lateinit var extraAction: () -> Unit
    lateinit var deleteAction: () -> Unit
    lateinit var moveAction: () -> Unit
    lateinit var copyAction: () -> Unit
    lateinit var downloadAction: () -> Unit
    lateinit var exportAction: () -> Unit
    lateinit var createAndShareAction: () -> Unit
    lateinit var copyAndShareAction: () -> Unit
    lateinit var renameAction: () -> Unit
    lateinit var openWithAction: () -> Unit
    lateinit var removeLinkAction: () -> Unit
    lateinit var offlineAction: () -> Unit

    private val viewCache = LinkedHashMap<Int, View>()

    private var openWithAvailable: Boolean = true


    /**
     * Called from onDestroyView, so cached views are dropped along with the view hierarchy.
     */
    override fun clearViewCache() {
        viewCache.clear()
    }

}
