/*
 * Lets the user check files and returns them to the calling activity as a result intent. Clicks
 * toggle items through the adapter's interaction controller and mirror them in selectedItems,
 * updating the title count and the confirm button. On confirm, items with a local file go straight
 * into localFiles. The others are sent through FilesBlockingOperationHandler as an ApplyIntention,
 * and success metadata that is a list of files is added before deliverResult runs. onStop cancels
 * a pending operation and, unless a result was delivered, sets RESULT_CANCELED and finishes.
 */
package com.evsatro.evsatro.ui.files.select

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.files.operations.FilesBlockingOperationHandler
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.utils.dismissIfShowing
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.telkomsigma.mobilecloudbisnis.R
import app.fileops.FileAction
import app.ui.shared.OperationState
import com.evsatro.evsatro.ui.files.utils.getLocalFile
import java.io.File
import intentions.FileIntention

class SelectFilesFragment : SelectBaseFragment() {

    /**
     * The JvmName keeps the generated getter from clashing on the JVM with the overriding
     * getTitleText() function.
     */
    @get:JvmName("titleTextValue")
    private val titleText by lazy { getString(R.string.a_files_selectFiles) }
    private val confirmText by lazy { getString(R.string.a_common_done) }

    override val toolbarLayoutRes: Int get() = R.layout.toolbar_title_close

    /**
     * Set once RESULT_OK is sent, so onStop() does not replace it with RESULT_CANCELED.
     */
    private var resultDelivered = false

    override fun getTitleText(): String {
        return titleText
    }

    override fun getConfirmButtonText(): String {
        return confirmText
    }

    /**
     * Back closes the whole task through finishSelection instead of popping a screen.
     */
    override fun navigateBack() {
        finishSelection()
    }

    override fun finishSelection() {
        // finishAndRemoveTask ends the activity and also removes its task from recents.
        activity?.finishAndRemoveTask()
    }

    override fun onFileClicked(position: Int, fileItem: FileItem, id: String) {
        val interactionController = adapter.interactionController!!
        // The true branch adds the item and the false branch removes it, keeping selectedItems in
        // step with the controller's toggle.
        if (interactionController.toggleItem(fileItem, position, id))
            selectedItems += fileItem
        else
            selectedItems -= fileItem

        val count = interactionController.getSelectedCount()


        // With count 3 the title becomes the plural string formatted with 3; at 0 the normal title
        // returns.
        titleView?.let {
            it.text = if (count > 0) {
                it.resources.getQuantityString(R.plurals.l_common_selected, count, count)
            } else
                getTitleText()
        }

        (findCachedView(R.id.confirm_btn) as TextView).isEnabled = interactionController.getSelectedCount() != 0
    }

    /**
     * Files stay bound and show their check boxes (read-only rows, not the folders-only selection
     * mode), sorting is shown, and confirm is disabled until an item is picked.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // selectedItems is a fragment field that outlives the view, so a recreated view starts
        // with an empty set.
        selectedItems.clear()
        adapter.settings.readOnly = true
        adapter.settings.selectionMode = false
        adapter.notifyDataSetChanged()
        (findCachedView(R.id.sort_widget) as LinearLayoutCompat).setVisibleOrGone(true)
        (findCachedView(R.id.confirm_btn) as TextView).isEnabled = false
    }


    /**
     * True from starting the remote operation until its success or failure callback arrives.
     */
    private var operationPending = false

    private val selectedItems = mutableSetOf<FileItem>()

    //Remote items to share
    private val remoteItems = mutableListOf<FileItem>()

    //Result files to deliver
    private val localFiles = mutableSetOf<File>()

    /**
     * Both collections are rebuilt on each confirm. With two local items and one remote item, the
     * remote one starts an operation; with only local items the result is delivered at once.
     */
    override fun confirmSelection() {
        remoteItems.clear()
        localFiles.clear()

        selectedItems.forEach { item ->
            item.getLocalFile()?.let { localFiles += it } ?: run { remoteItems += item }
        }

        if (remoteItems.isEmpty()) {
            deliverResult(localFiles)
        } else {
            // Lets onStop() cancel the share if the screen closes mid-operation.
            operationPending = true
            FilesBlockingOperationHandler.handle(
                FileAction.ApplyIntention(FileIntention.Default, remoteItems)
            )
        }
    }



    /**
     * The first URI creates the ClipData and later ones are appended; intent.data ends as the last
     * URI. For files a and b, clipData holds [a, b] and data is b. A file with no URI cancels the
     * whole result.
     */
    private fun deliverResult(files: Set<File>) {
        var clipData: ClipData? = null
        val intent = Intent()
        files.forEach { file ->
            val uri = FilesHelper.getFileUri(file)
            if (uri == null) {
                activity?.setResult(Activity.RESULT_CANCELED, intent)
                finishSelection()
                return
            }

            if (clipData == null) {
                clipData = ClipData.newRawUri(null, uri)
            } else {
                clipData?.addItem(ClipData.Item(uri))
            }
            intent.data = uri
        }
        intent.clipData = clipData
        // The read grant lets the receiving app open the returned content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        activity?.setResult(Activity.RESULT_OK, intent)
        // Set right after the result so the onStop that finishing triggers does not overwrite it.
        resultDelivered = true

        finishSelection()
    }

    override fun onStop() {
        null.dismissIfShowing()
        // Only an operation started by confirmSelection is cancelled when the screen stops.
        if (operationPending) {
            FilesBlockingOperationHandler.apply {
                activeOperation?.let {
                    cancelOperation(it)
                }
            }
        }

        // Leaving without a result reports cancellation and closes the picker, except when the
        // activity is already destroyed.
        if (!resultDelivered) {
            if (!(activity as NavActivity).isDestroyed) {
                activity?.setResult(Activity.RESULT_CANCELED)
                finishSelection()
            }
        }
        super.onStop()
    }

    override fun handleFailure(failure: OperationState.Failure<FileAction>): Boolean {
        // Only an ApplyIntention failure clears the flag; failures of other actions leave it set.
        if (failure.value is FileAction.ApplyIntention)
            operationPending = false

        return super.handleFailure(failure)
    }

    override fun handleSuccess(loading: OperationState.Loading<FileAction>) {
        super.handleSuccess(loading)
        // Metadata that is not a list leaves localFiles unchanged, so only the already-local files
        // are delivered.
        if (loading.value is FileAction.ApplyIntention) {
            operationPending = false
            @Suppress("UNCHECKED_CAST")
            (loading.metadata as? List<File>)?.let { items ->
                localFiles += items
            }

            deliverResult(localFiles)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    private val viewCache = mutableMapOf<Int, View>()
    override fun clearCache() {
        viewCache.clear()
    }

    /**
     * Uses its own map, separate from the base class's private cache.
     */
    override fun findCachedView(id: Int): View? {
        return  viewCache[id]
            ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }
}
