/*
 * Runs file operations for the screens under the files root. It opens the dialogs and the action
 * sheet that start them, sends each chosen FileAction to FilesBlockingOperationHandler, and turns
 * the handler's state back into progress messages, success toasts or error toasts. Subclasses
 * share one selection, kept in the FilesRootVM scoped to the root fragment, so every action-sheet
 * callback reads the same selectedFileItems. ShareItem and ApplyIntention finish in two steps:
 * they first run through the handler, and handleSuccess then shares or opens what the operation
 * returned. Results reach this fragment through the observer started in onViewReady.
 */
package com.evsatro.evsatro.ui.files

import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.MimeTypeMap
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import callbacks.DownloadCallback
import callbacks.OpenFileCallback
import com.evsatro.evsatro.tool.createShareIntent
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.OperationsBaseFragment
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.files.open.OpenWithFragment
import com.evsatro.evsatro.ui.files.operations.FilesBlockingOperationHandler
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.utils.getMimeType
import com.evsatro.evsatro.ui.utils.isOnlineOrShowToast
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.exception.AlreadyExistsException
import com.evsatro.cloudikefiles.core.exception.CopyToSubfolderException
import com.evsatro.cloudikefiles.core.exception.InvalidFileNameException
import com.evsatro.cloudikefiles.core.exception.MoveToSubfolderException
import com.evsatro.cloudikefiles.core.exception.SameFolderException
import com.telkomsigma.mobilecloudbisnis.R
import com.evsatro.evsatro.ui.files.utils.getLocalFile
import com.evsatro.evsatro.ui.files.utils.getPublicLink
import app.fileops.FileAction
import intentions.FileIntention
import java.io.File
import ui.files.listeners.FileItemDialogListener
import ui.files.listeners.RenameDialogListener
import app.ui.shared.OpenTreeContract
import app.ui.shared.OperationState
import app.ui.shared.ViewUriContract

/**
 * Open so each files screen can extend it; its operations are typed by FileAction through the base
 * class.
 */
open class FilesOpBaseFragment : OperationsBaseFragment<FileAction>() {

    /**
     * Resolved once from the base class's lookup and then cast, which throws ClassCastException if
     * that fragment is of another type; calling super here keeps the lazy from going through the
     * final override below, which reads this same property.
     */
    private val rootFragment: FilesRootFragment by lazy { super.getFindNavFragment() as FilesRootFragment }
    /**
     * Scoped to the root fragment, so every fragment under it gets the same FilesRootVM instance
     * and with it the same selection.
     */
    private val rootVM by lazy { ViewModelProvider(getFindNavFragment()).get(FilesRootVM::class.java) }

    /**
     * Final: no subclass can replace the root fragment returned here.
     */
    final override fun getFindNavFragment() = rootFragment

    /**
     * Read from the view model on each access, so a callback that runs later sees the selection as
     * it is at that moment, not as it was when the sheet opened.
     */
    val selectedFileItems: HashMap<Any, FileItem>
        get() = rootVM.selectedItems

    override val navStateFlag: Boolean? get() = false

    /**
     * Opens the text-entry dialog with no preset text; what happens to the entered name is left to
     * RenameDialogListener, which is given the parent path.
     */
    fun showCreateFolderDialog(currentPath: String) {
        Dialogs.showPasswordDialog(
            activity, null, null,
            R.string.l_files_enterFolderName,
            R.string.a_common_create, R.string.a_common_cancel,
            false, true,
            RenameDialogListener(currentPath)
        )
    }

    /**
     * Returns without a dialog for an empty list. One item is named in the prompt; otherwise the
     * count is passed twice, once to pick the plural form and once for its placeholder, so 3 items
     * give the "3" form.
     */
    fun confirmDelete(items: List<FileItem>) {
        if (items.isEmpty()) return
        val message = if (items.size == 1) {
            getString(R.string.l_files_deleteSingleConfirmation, items[0].name)
        } else {
            resources.getQuantityString(
                R.plurals.l_common_itemsDeleteConfirmation,
                items.size, items.size
            )
        }
        // Nothing is deleted here; deletion starts only when the user confirms, through
        // DeleteConfirmListener.
        Dialogs.showMessageDialog(
            activity, message, null,
            R.string.a_common_yesDelete, R.string.a_common_cancel,
            DeleteConfirmListener(items)
        )
    }

    override val hasDivider: Boolean = false

    /**
     * Runs after the base class's progress handling and picks a progress text by action type;
     * ShareItems, which removes links, shows the unshare text, and ApplyIntention shows the
     * downloading text. Other actions are only logged.
     */
    final override fun showProgress(result: OperationState.Success<FileAction>) {
        super.showProgress(result)
        when (result.value) {
            is FileAction.OpenFolder -> showMessage(this, R.string.l_notification_creating)
            is FileAction.RenameItem -> showMessage(this, R.string.l_notification_renaming)
            is FileAction.DeleteItems -> showMessage(this, R.string.l_notification_deleting)
            is FileAction.CopyItems -> showMessage(this, R.string.l_notification_copying)
            is FileAction.MoveItems -> showMessage(this, R.string.l_notification_moving)
            is FileAction.ShareItems -> showMessage(this, R.string.a_common_unshare)
            is FileAction.ShareItem -> showMessage(this, R.string.l_notification_sharing)
            is FileAction.ApplyIntention -> showMessage(this, R.string.l_common_downloading)
            else -> logInfo(TAG, "processing unknown operation", null)
        }
    }

    /**
     * Returns false when the base class already handled the failure; every other path shows or
     * reports the error and returns true. Only the four action types below can get a tailored
     * toast.
     */
    override fun handleFailure(failure: OperationState.Failure<FileAction>): Boolean {
        if (super.handleFailure(failure)) return false
        val action = failure.value
        val error = failure.error
        // Both stay null unless a known action and error pair matches; a null message later sends
        // the error to reportError instead of a toast.
        var message: String? = null
        var details: String? = null

        if (action is FileAction.OpenFolder) {
            message = getString(R.string.l_notification_createFolderError)
            // Name errors map by their code and a duplicate name gets the name-in-use text; any
            // other error leaves details null, so the toast shows only the headline.
            details = when (error) {
                is InvalidFileNameException -> getFolderError(error.code)
                is AlreadyExistsException -> {
                    getString(R.string.l_notification_folderNameError)
                }
                else -> null
            }
        } else if (action is FileAction.RenameItem) {
            message = getString(
                if (action.item.isDirectory)
                    R.string.l_notification_renameFolderError
                else
                    R.string.l_notification_renameFileError
            )
            // Same mapping as for new folders, but each text depends on whether the renamed item
            // is a folder or a file.
            details = if (error is InvalidFileNameException) {
                getFileOrFolderError(error.code, action.item.isDirectory)
            } else if (error is AlreadyExistsException) {
                if (action.item.isDirectory)
                    getString(R.string.l_notification_folderNameError)
                else getString(R.string.l_notification_fileNameError)
            } else null
        } else if (action is FileAction.MoveItems) {
            // Only these two errors set a message; any other move failure leaves message null and
            // falls through to reportError.
            if (error is SameFolderException) {
                message = getString(R.string.l_notification_sameFolderError)
                details = getString(R.string.l_common_chooseDiffFolder)
            } else if (error is MoveToSubfolderException) {
                message = getString(R.string.l_notification_MoveToSubfolderError)
                details = getString(R.string.l_common_chooseDiffFolder)
            }
        } else if (action is FileAction.CopyItems) {
            // Only this error sets a message; any other copy failure is reported generically
            // below.
            if (error is CopyToSubfolderException) {
                message = getString(R.string.l_notification_CopyToSubfolderError)
                details = getString(R.string.l_common_chooseDiffFolder)
            }
        } else {
            // Actions outside the four above are always reported generically.
            reportError("", error)
            return true
        }

        // Example: a move failing with SameFolderException shows the same-folder toast with the
        // choose-another-folder details, while a move failing with any other error goes to
        // reportError.
        if (message.isNullOrEmpty()) reportError("", error)
        else Toasts.showError(activity, message, details)
        return true
    }

    /**
     * Folder texts for three name codes; any other code returns null, leaving the toast without
     * details.
     */
    private fun getFolderError(errorCode: InvalidFileNameException.ErrorCode): String? {
        return when (errorCode) {
            InvalidFileNameException.ErrorCode.INVALID_SYMBOLS -> {
                getString(R.string.l_notification_folderSymbolError)
            }
            InvalidFileNameException.ErrorCode.INVALID_LENGTH -> {
                getString(R.string.l_notification_folderNameLongError)
            }
            InvalidFileNameException.ErrorCode.ENDS_WITH_DOT -> {
                getString(R.string.l_notification_folderNameDotError)
            }
            else -> null
        }
    }

    /**
     * Same three codes as getFolderError, with the file variant chosen when isFolder is false.
     */
    private fun getFileOrFolderError(
        errorCode: InvalidFileNameException.ErrorCode,
        isFolder: Boolean
    ): String? {
        return when (errorCode) {
            InvalidFileNameException.ErrorCode.INVALID_SYMBOLS -> {
                if (isFolder) getString(R.string.l_notification_folderSymbolError)
                else getString(R.string.l_notification_fileSymbolError)
            }
            InvalidFileNameException.ErrorCode.INVALID_LENGTH -> {
                if (isFolder) getString(R.string.l_notification_folderNameLongError)
                else getString(R.string.l_notification_fileNameLongError)
            }
            InvalidFileNameException.ErrorCode.ENDS_WITH_DOT -> {
                if (isFolder) getString(R.string.l_notification_folderNameDotError)
                else getString(R.string.l_notification_fileNameDotError)
            }
            else -> null
        }
    }

    /**
     * result.metadata carries what the operation returned; its type depends on the action, which
     * is why each branch casts it differently.
     */
    override fun handleSuccess(result: OperationState.Loading<FileAction>) {
        super.handleSuccess(result)
        val action = result.value
        val meta = result.metadata
        if (action is FileAction.OpenFolder) {
            Toasts.showSuccess(activity, getString(R.string.l_notification_folderCreated))
        } else if (action is FileAction.RenameItem) {
            // When the renamed folder is the one being shown, the current path moves to the new
            // path taken from the returned FileItem, so the screen follows the folder.
            if (action.item.isDirectory &&
                navActivityViewModel.currentPath.value == action.item.path
            ) {
                navActivityViewModel.currentPath.value = (meta as FileItem).path
            }
            Toasts.showSuccess(
                activity,
                getString(
                    if (action.item.isDirectory)
                        R.string.l_notification_folderRenamed
                    else R.string.l_notification_fileRenamed
                )
            )
        } else if (action is FileAction.DeleteItems) {
            // A single folder gets its own text; anything else, including one file, uses the
            // plural form, so 2 items give the "2 deleted" form.
            if (action.items.size == 1 && action.items[0].isDirectory) {
                Toasts.showSuccess(activity, getString(R.string.l_notification_folderDeleted))
            } else {
                Toasts.showSuccess(
                    activity,
                    resources.getQuantityString(
                        R.plurals.l_notification_itemsDeleted,
                        action.items.size, action.items.size
                    )
                )
            }
        } else if (action is FileAction.MoveItems) {
            // items may be null; orEmpty counts it as 0.
            Toasts.showSuccess(
                activity,
                resources.getQuantityString(
                    R.plurals.l_notification_itemsMoved, action.items.orEmpty().size, action.items.orEmpty().size
                )
            )
        } else if (action is FileAction.CopyItems) {
            Toasts.showSuccess(
                activity,
                resources.getQuantityString(
                    R.plurals.l_notification_itemsCopied, action.items.orEmpty().size, action.items.orEmpty().size
                )
            )
        } else if (action is FileAction.ShareItems) {
            // ShareItems is the link-removal action sent by removeLinkAction, hence the
            // link-deleted text.
            Toasts.showSuccess(activity, getString(R.string.l_notification_linkDeleted))
        } else if (action is FileAction.ShareItem) {
            // Second step of shareItem: the metadata is the item now carrying a public link, and
            // it is shared at once.
            shareFileItem(meta as FileItem)
        } else if (action is FileAction.ApplyIntention) {
            // For both intentions the metadata is the list of files the operation fetched.
            when (action.intention) {
                is FileIntention.Single -> {
                    // Single: only the first fetched file is opened.
                    val files = meta as List<File>
                    openFile(files.first())
                }
                is FileIntention.Multiple -> {
                    // Multiple: files already on the device, carried in the intention, are shared
                    // together with the fetched ones, so 2 local plus 1 fetched share 3 files.
                    val files = (action.intention as FileIntention.Multiple).files
                    val allFiles = ArrayList<File>()
                    allFiles.addAll(files)
                    allFiles.addAll(meta as List<File>)
                    shareFiles(allFiles)
                }
                // The picker screen hands Default results back itself.
                is FileIntention.Default -> {}
            }
        } else {
            logInfo(TAG, "unknown operation succeeded", null)
        }
    }

    /**
     * Nested, not inner, so it holds only the items and no reference to the fragment; confirming
     * sends DeleteItems to the shared handler.
     */
    class DeleteConfirmListener(
        private val items: List<FileItem>
    ) : Dialogs.DialogCallback {
        override fun onPositiveClick() {
            FilesBlockingOperationHandler.handle(
                FileAction.DeleteItems(items)
            )
        }

        /**
         * Dismissing without confirming does nothing.
         */
        override fun onDismissed() {}
    }

    /**
     * Registered in field initializers, so registration happens while the fragment is being
     * constructed, ahead of its creation as AndroidX requires; DownloadCallback gets the result
     * together with this fragment.
     */
    private val downloadLauncher = registerForActivityResult(
        OpenTreeContract(),
        DownloadCallback(this)
    )

    /**
     * Launched by openFile with a content Uri; OpenFileCallback handles what comes back.
     */
    private val openFileLauncher = registerForActivityResult(
        ViewUriContract(),
        OpenFileCallback(this)
    )

    /**
     * Observes with the view's lifecycle owner, so events stop when the view is destroyed and
     * resume for a new view; each state goes to the base class's handleEvent.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        FilesBlockingOperationHandler.state.observe(
            viewLifecycleOwner,
            ::handleEvent
        )
    }

    /**
     * Shares a public link as text through ACTION_SEND, with the item name as the subject.
     */
    fun shareFileItem(fileItem: FileItem) {
        val fileResourceName = fileItem.getPublicLink()

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, fileResourceName)
        intent.putExtra(Intent.EXTRA_SUBJECT, fileItem.name)

        try {
            val uri = Uri.parse(fileResourceName)
            val shareIntent = if (uri != null) {
                // Mime type is taken from the link's extension, plain text otherwise
                val link = uri.toString()
                // substringAfterLast returns the whole link when it has no dot, which the next
                // comparison treats as no extension; for a link ending in "report.pdf" the
                // extension is "pdf" and the type comes from MimeTypeMap.
                val extension = link.substringAfterLast('.', link)
                val mimeType = if (extension != link) {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                } else null
                intent.type = if (mimeType.isNullOrEmpty()) "text/plain" else mimeType
                createShareIntent(requireContext(), intent)
            } else null
            // A null result from createShareIntent starts nothing.
            shareIntent?.let { startActivity(it) }
        } catch (exception: ActivityNotFoundException) {
            // With no app to receive the share, the unsupported-file dialog is shown.
            Dialogs.showOkDialog(requireContext(), getString(R.string.l_notification_unsupportedFile))
        }
    }

    /**
     * Items that already have a public hash are shared directly; others first go through
     * ShareItem, whose success in handleSuccess shares the returned item.
     */
    fun shareItem(fileItem: FileItem) {
        if (!fileItem.publicHash.isNullOrEmpty()) {
            shareFileItem(fileItem)
        } else {
            FilesBlockingOperationHandler.handle(FileAction.ShareItem(fileItem))
        }
    }

    /**
     * Shares local files as content Uris; stops early when the list is empty or the first file is
     * missing, even if later files exist.
     */
    fun shareFiles(files: ArrayList<File>) {
        if (files.isEmpty()) return
        if (!files[0].exists()) return

        val intent = Intent()
        // Stays true while every later file has the same top-level type as the first.
        var highestType = true
        val uris = ArrayList<Uri>()
        // The first file sets the intent type, for example image/png.
        FilesHelper.getFileUri(files[0])?.let {
            uris.add(it)
            intent.type = it.getMimeType()
        }
        if (files.size > 1) {
            for (i in 1 until files.size) {
                val file = files[i]
                if (file.exists()) {
                    FilesHelper.getFileUri(file)?.let { uri ->
                        uris.add(uri)
                        if (highestType) {
                            val mimeType = uri.getMimeType().substringBefore("/")
                            highestType = mimeType == intent.type?.substringBefore("/")
                        }
                    }
                }
            }
            if (!highestType) {
                intent.type = "*/*"
            }
            // Later files that are missing or have no Uri are skipped.
            if (uris.size > 0) {
                intent.action = Intent.ACTION_SEND_MULTIPLE
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
        } else {
            // One file: a single stream extra instead of a list.
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, uris[0])
        }
        // Assignment replaces any other flags with the read grant, so the receiving app can read
        // the content Uris.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        try {
            val shareIntent = createShareIntent(requireContext(), intent)
            // The chooser starts only while the host activity is at least resumed; otherwise the
            // share is dropped without a message.
            val isResumed = activity?.lifecycle?.currentState?.isAtLeast(
                Lifecycle.State.RESUMED
            )
            if (isResumed == true && shareIntent != null) {
                shareIntent?.let { startActivity(it) }
            }
        } catch (exception: ActivityNotFoundException) {
            Dialogs.showOkDialog(requireContext(), getString(R.string.l_notification_unsupportedFile))
        }
    }

    fun openFile(file: File?) {
        // Null or missing files are only logged.
        if (file != null && file.exists()) {
            try {
                // The launch comes first; if it throws, the preferences below are not written.
                openFileLauncher.launch(FilesHelper.getFileUri(file))

                // Records the path, last-modified time and the folder shown at launch under the
                // three open_with keys, each through its own editor and apply.
                val path = file.absolutePath
                val modification = file.lastModified()
                val parentDir = navActivityViewModel.currentPath.value

                val preferences = Prefs.preferences
                preferences.edit().putString("open_with_file_path", path).apply()
                preferences.edit().putLong("open_with_file_mod", modification).apply()
                preferences.edit().putString("open_with_file_dir", parentDir).apply()

            } catch (exception: ActivityNotFoundException) {
                val message = getString(R.string.l_notification_unsupportedFile)
                val host = activity
                // The dialog needs a live host; when the activity is gone or finishing, the
                // message is only logged.
                if (host != null && !host.isFinishing) {
                    Dialogs.showOkDialog(host, message)
                } else logError(TAG, message, null)
            } catch (error: Throwable) {
                // Any other error is logged, not shown.
                logError(TAG, "Unknown error while opening file", error)
            }
        } else {
            logError(TAG, "File does not exist", null)
        }
    }

    /**
     * Builds a new sheet on each call and wires its callbacks to this fragment; each callback
     * reads selectedFileItems when tapped.
     */
    fun showActionSheet(isFullScreen: Boolean) {
        activity?.let { host ->
            val sheet = FilesActionSheet()
            // open_with_available is false only when this fragment is an OpenWithFragment.
            sheet.arguments = bundleOf(
                "full_screen" to isFullScreen,
                "open_with_available" to (this !is OpenWithFragment)
            )
            sheet.show(host.supportFragmentManager, "FilesActionSheet")
            // Copy and move only navigate; no action is sent from here.
            sheet.copyAction = {
                findNavController().navigate(R.id.fragment_copy_to, null, null)
            }
            sheet.moveAction = {
                findNavController().navigate(R.id.fragment_move_to, null, null)
            }
            sheet.deleteAction = {
                val fileItems = selectedFileItems.values
                confirmDelete(fileItems.toList())
            }
            // Renames the first entry of the selection map, prefilled with its current name; the
            // field label depends on file or folder.
            sheet.renameAction = {
                val fileItem = selectedFileItems.entries.iterator().next().value
                Dialogs.showPasswordDialog(
                    activity,
                    fileItem.name,
                    null,
                    if (fileItem.isDirectory) R.string.a_common_renameFolder
                    else R.string.l_files_renameFile_field,
                    R.string.a_common_rename,
                    R.string.a_common_cancel,
                    false, true,
                    FileItemDialogListener(fileItem)
                )
            }
            // Adds only items whose offline status is UNAVAILABLE, and only while online; action
            // mode ends either way.
            val addOfflineAction = {
                setActionMode(false)
                AnalyticsTracker.logEvent(null, "files_file_addtooffline_click")
                if (isOnlineOrShowToast()) {
                    val fileItems = selectedFileItems.values
                    fileItems.forEach { item ->
                        if (item.offlineStatus == FileItem.OfflineStatus.UNAVAILABLE) {
                            FileManager.offline.addFile(item)
                        }
                    }
                }
            }
            // For each selected item that is AVAILABLE or PROCESSING, sends FileAction.OpenItem
            // through the blocking handler; UNAVAILABLE items are skipped.
            val removeOfflineAction = {
                setActionMode(false)
                selectedFileItems.values.forEach { fileItem ->
                    if (
                        fileItem.offlineStatus == FileItem.OfflineStatus.AVAILABLE ||
                        fileItem.offlineStatus == FileItem.OfflineStatus.PROCESSING
                    ) FilesBlockingOperationHandler.handle(
                        FileAction.OpenItem(fileItem)
                    )
                }
            }
            // The sheet's one offline row adds while any selected item is not offline, and
            // removes otherwise, as its label says.
            sheet.offlineAction = {
                if (selectedFileItems.values.any { it.offlineStatus == FileItem.OfflineStatus.UNAVAILABLE })
                    addOfflineAction()
                else removeOfflineAction()
            }
            // Both share actions do the same thing: shareItem on the first selected item.
            sheet.createAndShareAction = {
                val fileItem = selectedFileItems.entries.iterator().next().value
                shareItem(fileItem)
            }
            sheet.copyAndShareAction = {
                val fileItem = selectedFileItems.entries.iterator().next().value
                shareItem(fileItem)
            }
            // Only items with a public hash are sent; success shows the link-deleted toast.
            sheet.removeLinkAction = {
                val fileItems = selectedFileItems.values
                val sharedItems = fileItems.filter {
                    it.publicHash.isNullOrEmpty().not()
                }
                FilesBlockingOperationHandler.handle(
                    FileAction.ShareItems(sharedItems.toList())
                )
            }
            // Launches the download contract with null input; DownloadCallback handles the result.
            sheet.downloadAction = {
                setActionMode(false)
                downloadLauncher.launch(null)
                AnalyticsTracker.logEvent(null, "files_file_download_click")
            }
            // A local copy opens at once; otherwise ApplyIntention Single fetches the file, and
            // handleSuccess opens the first result.
            sheet.openWithAction = {
                setActionMode(false)

                val fileItems = selectedFileItems.values
                val fileItem = fileItems.first()
                val localFile = fileItem.getLocalFile()

                localFile?.let {
                    openFile(localFile)
                } ?: FilesBlockingOperationHandler.handle(
                    FileAction.ApplyIntention(
                        FileIntention.Single,
                        listOf(fileItem)
                    )
                )
            }

            // Splits the selection into files already on the device and remote items. With no
            // remote items the local files are shared at once; otherwise ApplyIntention Multiple
            // fetches the remote ones and carries the local files, so handleSuccess shares both
            // lists together.
            sheet.exportAction = {
                setActionMode(false)
                AnalyticsTracker.logEvent(null, "files_file_export_click")

                val localFiles = ArrayList<File>()
                val remoteFiles = ArrayList<FileItem>()

                selectedFileItems.values.forEach {
                    val local = it.getLocalFile()
                    if (local != null) {
                        localFiles.add(local)
                    } else remoteFiles.add(it)
                }

                if (remoteFiles.size == 0) {
                    shareFiles(localFiles)
                } else {
                    FilesBlockingOperationHandler.handle(
                        FileAction.ApplyIntention(
                            FileIntention.Multiple(localFiles),
                            remoteFiles
                        )
                    )
                }
            }
        }
    }
}
