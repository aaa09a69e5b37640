/*
 * Runs the home screen of the files section: it shows the folder list from its base class, titles
 * the toolbar after the open folder, and starts uploads from a floating add button. The add button
 * opens an action sheet with three choices: create a folder, pick media or pick any files; both
 * pickers hand their uris to FilesHelper along with the open folder's path. The AppBarLayout
 * callback and the bottom-nav behavior listener both move the add button with one formula built
 * from scrollOffset. Selection mode swaps the toolbar for an action mode, hides the add button and
 * enables the dots button only while at least one item is selected. Views are read through a
 * per-view cache that onDestroyView empties.
 */
package com.evsatro.evsatro.ui.files

import android.os.Build
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.os.bundleOf
import androidx.core.view.doOnPreDraw
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.analytics.AnalyticsTracker
import app.activity.contracts.ContractUtils
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.dto.OperationUpload
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.imageview.ShapeableImageView
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.shared.MultiFileOpenContract
import download.DownloadFragmentArgs
import com.evsatro.evsatro.ui.files.utils.fileUri
import com.evsatro.evsatro.ui.files.utils.isImage
import com.evsatro.evsatro.ui.files.utils.isVideo
import app.callbacks.ClickHandler
import ui.files.listeners.FileCancelDialogListener
import ui.files.listeners.FileItemDialogListener
import ui.files.listeners.FilesHomeClickListener
import listeners.SearchClickListener
import ui.files.listeners.ViewLayoutRunnable

class FilesHomeFragment : FilesBaseFragment(), AppBarLayout.OnOffsetChangedListener {

    companion object {

        /**
         * Lives in the companion and takes the fragment as an argument, so the sheet callbacks
         * reach the fragment's launchers and currentPath through that reference.
         */
        fun showAddActionSheet(filesHomeFragment: FilesHomeFragment, fab: View) {
            fab.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)

            // Returns before showing anything when the fragment is not attached to an activity;
            // only the haptic tap has happened by then.
            val act = filesHomeFragment.activity ?: return

            val sheet = FilesAddActionSheet()
            sheet.show(act.supportFragmentManager, "FilesFabActionSheet")

            sheet.onCreateFolderAction = {
                AnalyticsTracker.logEvent(null, "file_addfolder_click")
                filesHomeFragment.showCreateFolderDialog(filesHomeFragment.currentPath)
            }

            // Uses the system photo picker when ContractUtils reports it available; otherwise it
            // asks for media permissions and opens the in-app add-media screen only from the
            // permission callback.
            sheet.onUploadMediaAction = {
                AnalyticsTracker.logEvent(null, "files_addphotosorvideos_click")
                if (ContractUtils.isPhotoPickerAvailable()) {
                    val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                    filesHomeFragment.mediaPickerLauncher.launch(request)
                } else {
                    // The navigation argument path_to_upload carries currentPath, so the add-media
                    // screen uploads into the folder that is open now.
                    filesHomeFragment.requestMediaPermissions {
                        filesHomeFragment.findNavController()
                            .navigate(
                                R.id.fragment_add_media, bundleOf(
                                    "path_to_upload" to filesHomeFragment.currentPath
                                ), null
                            )
                    }
                }
            }

            sheet.onUploadOtherFilesAction = {
                AnalyticsTracker.logEvent(null, "file_addfile_click")
                filesHomeFragment.contentLauncher.launch("*/*")
            }
        }
    }

    // Views looked up by id, kept until clearCache()
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Set in onToolbarReady from the inflated toolbar and null before then, which is why
     * updateTitle uses a safe call.
     */
    private var titleView: TextView? = null
    private var buttonsLayout: View? = null
    private var searchView: View? = null
    /**
     * Non-null only while the action mode is showing; onActionModeDismissed clears it, so
     * onSelectionChanged skips it afterwards.
     */
    internal var actionDotsView: View? = null

    override val toolbarLayoutRes: Int = R.layout.toolbar_files
    override val actionModeLayoutRes: Int = R.layout.action_mode_files
    override val navStateFlag: Boolean? get() = true

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        titleView = toolbar.findViewById(R.id.toolbar_title)
        searchView = toolbar.findViewById(R.id.toolbar_search)
        buttonsLayout = toolbar.findViewById(R.id.btns_layout)

        // The search button starts hidden on this screen, although it still gets its click
        // listener.
        searchView!!.setVisibleOrGone(false)
        searchView!!.setOnClickListener(SearchClickListener())
        toolbar.findViewById<View>(R.id.toolbar_select)
            .setOnClickListener(FilesHomeClickListener(this, 0))
        updateTitle()
    }

    /**
     * The root path "/" shows the string resource title, and any other path shows its last
     * segment, so "/Docs/Reports" shows "Reports".
     */
    fun updateTitle() {
        titleView?.text = if (currentPath == "/") {
            getString(R.string.l_files_filesTitle)
        } else {
            currentPath.substringAfterLast("/")
        }
    }

    /**
     * Exposes the permission-denied toast as this screen's resume action; the getter returns the
     * same lambda instance every time.
     */
    override val onResumeAction: (() -> Unit)? get() = onPermDenied

    /**
     * Picks the storage wording below Android R (API 30) and the media wording from R on, then
     * shows a 5000 ms error toast whose action asks for permissions again with an empty callback.
     */
    private val onPermDenied: () -> Unit = {
        val x = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            getString(R.string.l_notification_storagePermNotGranted)
        } else {
            getString(R.string.l_notification_mediaPermNotGranted)
        }
        val y = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            getString(R.string.l_notification_allowStoragePerm)
        } else {
            getString(R.string.l_notification_allowMediaPerm)
        }

        Toasts.showError(
            activity,
            x,
            y,
            5000L,
            { requestMediaPermissions { } }
        )
    }

    /**
     * Registered in a property initializer, as registerForActivityResult must run before the
     * fragment is created; an empty list, as when the picker is cancelled, uploads nothing.
     */
    private val mediaPickerLauncher = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        // The picked photos and videos are uploaded into the folder that is open.
        if (uris.isNotEmpty()) FilesHelper.uploadFilesFromUris(uris, currentPath, FileUploader.OverwriteMode.NOT_OVERWRITE)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Registers this fragment for AppBarLayout offsets, so onOffsetChanged keeps scrollOffset
        // and the add button in step.
        appbarLayout?.addOnOffsetChangedListener(this)
        // Paired with the removal in onDestroyView(). The listener dereferences bottomNavBehavior with !!, so
        // it must not outlive this registration.
        bottomNavBehavior?.addOffsetChangeListener(bottomNavOffsetListener)
        // Replaces any selection with just this item before the action sheet opens, so the sheet
        // acts on one file only.
        adapter.onShowActionsClick = { fileItem ->
            selectedFileItems.clear()
            selectedFileItems.put(fileItem.path, fileItem)
            showActionSheet(false)
        }

        // Downloads and uploads get different messages and dialog listeners; items with no
        // operation or another operation type do nothing.
        adapter.onCancelClick = { fileItem ->
            fileItem.operation?.let { operationBase ->
                when (operationBase) {
                    is OperationDownload -> {
                        Dialogs.showMessageDialog(
                            activity,
                            getString(R.string.l_files_cancelDownloadingFile),
                            onDialogCallback = FileItemDialogListener(fileItem)
                        )
                    }

                    is OperationUpload -> {
                        Dialogs.showMessageDialog(
                            activity,
                            getString(R.string.l_files_cancelUploadingFile),
                            onDialogCallback = FileCancelDialogListener(fileItem)
                        )
                    }
                    else -> {}
                }
            }
        }

        (findCachedView(R.id.files_fab) as ShapeableImageView)
            .setOnClickListener { showAddActionSheet(this, it) }

        // Posted rather than run at once, so the runnable runs on a later main-thread pass, after
        // this setup has finished.
        bottomNavView?.post(ViewLayoutRunnable(this, 1))

        (findCachedView(R.id.sort_widget) as LinearLayoutCompat).setVisibleOrGone(
            currentState == State.NOT_EMPTY
        )
        // INVISIBLE rather than GONE keeps the buttons' space in the toolbar, so the title does
        // not shift when the list empties.
        buttonsLayout?.visibility =
            if (currentState == State.NOT_EMPTY) View.VISIBLE else View.INVISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default true means the wizard opens only when the preference was stored as false.
        if (!Prefs.preferences.getBoolean("wizard_files_shown", true)) {
            navigateOnceSafely(this, R.id.fragment_files_wizard)
        }
    }

    override fun navigateBack() {
        // Ends this activity and those below it in the task with the same affinity, instead of
        // popping a back stack.
        requireActivity().finishAffinity()
    }

    override fun onFileClicked(position: Int, fileItem: FileItem, id: String) {
        // Images and videos always go to preview. Other files without a local uri are downloaded
        // first, Adobe ebooks are downloaded even when a local uri exists, and the rest open from
        // the local uri.
        if (fileItem.isImage() || fileItem.isVideo()) {
            findNavController().navigate(
                R.id.fragment_files_media_preview, bundleOf(
                    "current_media_file_item" to fileItem
                ), null
            )
        } else if (fileItem.fileUri == null) {
            findNavController()
                .navigate(R.id.fragment_download_file, DownloadFragmentArgs(fileItem).toBundle(), null)
        } else if (fileItem.iconType == FileItem.IconType.EBOOK_ADOBE) {
            findNavController()
                .navigate(R.id.fragment_download_file, DownloadFragmentArgs(fileItem).toBundle(), null)
        } else {
            openFile(fileItem.fileUri)
        }
        // Logged after every branch, whether the file was previewed, downloaded or opened.
        AnalyticsTracker.logEvent(null, "files_file_click")
    }


    private val contentLauncher = registerForActivityResult(MultiFileOpenContract()) { uris ->
        // The picked files are uploaded into the folder that is open.
        if (uris.isNotEmpty()) FilesHelper.uploadFilesFromUris(uris, currentPath, FileUploader.OverwriteMode.NOT_OVERWRITE)
    }


    /**
     * The lambda's offset argument is ignored, and the current value is read from the behavior.
     * For example, bottomNavHeight 56, appBarHeight 64, scrollOffset 0 and offset 30 give
     * translationY -90. This must stay the same formula as in onOffsetChanged().
     */
    private val bottomNavOffsetListener = { offset: Float ->
        (findCachedView(R.id.files_fab) as ShapeableImageView?)?.translationY =
            -(getBottomNavHeight + getAppBarHeight + scrollOffset - bottomNavBehavior!!.offset).toFloat()
    }

    override fun onDestroyView() {
        // Removed before super.onDestroyView() so the listener, which reads the view cache and
        // bottomNavBehavior, is not called again for a view that is being torn down.
        bottomNavBehavior?.removeOffsetChangeListener(bottomNavOffsetListener)
        super.onDestroyView()
        // Cleared after super.onDestroyView(), so later lookups query the view again.
        clearCache()
    }

    override fun onActionModeDismissed() {
        // Turns off multiple choice on the adapter and drops the dots reference together, so later
        // selection callbacks leave the stale view alone.
        adapter.interactionController!!.let {
            it.setMultipleChoiceMode(false)
            actionDotsView = null
        }
    }

    override fun onActionModeStarted() {
        val toolbar = getFindNavFragment().actionMode?.customView

        // The custom action-mode view must contain action_mode_select; the !! throws if the action
        // mode or that view is missing.
        toolbar?.findViewById<View>(R.id.action_mode_select)!!
            .setOnClickListener(ClickHandler(this, 11))

        (findCachedView(R.id.recycler_view) as RecyclerView?)?.let { rv ->
            if (rv.isNestedScrollingEnabled) {
                // Shifts the list to match the app bar that scrollOffset records, and only when
                // nested scrolling is on.
                val layoutManager = rv.layoutManager as LinearLayoutManager
                val fileVisible = layoutManager.findLastVisibleItemPosition()
                if (!bottomNavBehavior!!.visible) {
                    // When the bottom nav is hidden and the last item is visible, the scroll waits
                    // for the next pre-draw and moves down by the app bar height; otherwise, with
                    // scrollOffset -40, for example, the list scrolls by 40.
                    if (fileVisible == rv.adapter!!.itemCount - 1) {
                        rv.doOnPreDraw { rv.scrollBy(0, getAppBarHeight) }
                    } else {
                        rv.scrollBy(0, -scrollOffset)
                    }
                } else {
                    rv.scrollBy(0, -scrollOffset)
                }
            }
        }

        actionDotsView = toolbar?.findViewById<View>(R.id.action_mode_dots)!!
        // Enabled only when the selection is non-empty, so the dots cannot open actions for zero
        // items.
        actionDotsView!!.isEnabled = adapter.interactionController!!.getSelectedCount() != 0
        actionDotsView!!.setOnClickListener(FilesHomeClickListener(this, 1))
    }

    /**
     * Last vertical offset reported by the AppBarLayout: 0 when fully expanded and negative as it
     * collapses.
     */
    private var scrollOffset = 0

    override fun onSelectionModeChanged(enabled: Boolean) {
        // Clearing on entry drops the single item that onShowActionsClick may have left in
        // selectedFileItems.
        if (enabled) {
            selectedFileItems.clear()
        }

        setActionMode(enabled)
        updateActionModeTitle(adapter.interactionController!!.getSelectedCount())

        if (enabled) {
            (findCachedView(R.id.files_fab) as ShapeableImageView?)?.setVisibleOrGone(false)
        } else {
            // Leaving selection mode posts the same runnable as onViewReady; the add button is not
            // made visible here directly.
            bottomNavView?.apply {
                post(ViewLayoutRunnable(this@FilesHomeFragment, 1))
            }
        }
    }

    override fun onSelectionChanged() {
        // Reads the count once per update; a count of 0 disables the dots and is also passed to
        // the title.
        actionDotsView?.isEnabled = adapter.interactionController!!.getSelectedCount() != 0
        updateActionModeTitle(adapter.interactionController!!.getSelectedCount())
    }

    override fun onFolderChanged() {
        // updateTitle may call getString, which needs the fragment attached, so folder changes
        // while detached are ignored.
        if (isAdded) {
            updateTitle()
        }
    }

    override fun onStateChanged(oldState: State, newState: State?) {
        // Sort widget and toolbar buttons change only on a real state change, but the NOT_EMPTY
        // runnable below is posted on every call.
        if (oldState != newState) {
            (findCachedView(R.id.sort_widget) as LinearLayoutCompat?)?.setVisibleOrGone(
                newState == State.NOT_EMPTY
            )
            buttonsLayout?.visibility =
                if (newState == State.NOT_EMPTY) View.VISIBLE else View.INVISIBLE
        }
        // A null state and any other state leave the layout as it is.
        when (newState) {
            State.NOT_EMPTY -> {
                (findCachedView(R.id.recycler_view) as RecyclerView?)?.post(
                    ViewLayoutRunnable(this, 0)
                )
            }

            State.EMPTY -> {
                // An empty folder forces the bottom nav back into view.
                setBottomNavVisible(this)
            }

            else -> {}
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The parent navigation flags are set before super inflates the view, and requireView()
        // throws if the parent fragment has no view yet.
        getFindNavFragment().bottomNavHidden = false
        getFindNavFragment().toolbarScrollable = true
        getFindNavFragment().updateNavLayout(requireParentFragment().requireView())
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Stored before the translation is computed; for example, verticalOffset -20,
        // bottomNavHeight 56, appBarHeight 64 and a behavior offset of 0 give translationY -100.
        scrollOffset = verticalOffset
        (findCachedView(R.id.files_fab) as ShapeableImageView?)?.translationY =
            -(getBottomNavHeight + getAppBarHeight + scrollOffset - bottomNavBehavior!!.offset).toFloat()
    }

    override fun clearCache() {
        viewCache.clear()
    }

    override fun findCachedView(id: Int): View? {
        // On a miss it queries the current view, caching only found views; no view or an unknown
        // id returns null and stores nothing.
        var view = viewCache[id]
        if (view == null) {
            view = getView()?.findViewById(id) ?: return null
            viewCache[id] = view
        }
        return view
    }
}
