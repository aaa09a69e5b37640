/*
 * Connects the file screens to the shared uploader and to saved preferences. The upload helpers
 * enqueue files on FileManager.uploader, which takes either paths or content URIs, and handle the
 * result on the main thread. There, invalid file names become error toasts, and each outcome ends
 * in observeUploadStatus, which keeps a single subscription to the uploader's status stream.
 * handleOpenWithFile reads a saved file path, modification time and target folder, re-uploads the
 * file through its FileProvider URI if the file changed, and then clears those keys. The remaining
 * helpers build list icons and subtitles, read the saved sort order and show a low-storage dialog.
 */
package com.evsatro.evsatro.ui.files.utils

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager
import androidx.core.content.FileProvider
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.formatFileSize
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.getFormattedString
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.ActivityBase
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.dto.OperationUpload
import com.evsatro.cloudikefiles.core.exception.InvalidFileNameException
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File

object FilesHelper {

    /**
     * Kept at object level so every upload call shares one status subscription;
     * observeUploadStatus replaces it only after it has been disposed.
     */
    private var uploadStatusSubscription: Disposable? = null

    private fun showInvalidFileNameError(e: InvalidFileNameException) {
        // The when is used as an expression with no else, so it must cover every error code; a new
        // code needs its own branch here, even though all current codes show the same message.
        val message = when (e.code) {
            InvalidFileNameException.ErrorCode.INVALID_LENGTH -> R.string.l_files_invalidFileNameError
            InvalidFileNameException.ErrorCode.STARTS_WITH_SPACE -> R.string.l_files_invalidFileNameError
            InvalidFileNameException.ErrorCode.ENDS_WITH_DOT -> R.string.l_files_invalidFileNameError
            InvalidFileNameException.ErrorCode.ENDS_WITH_SPACE -> R.string.l_files_invalidFileNameError
            InvalidFileNameException.ErrorCode.INVALID_SYMBOLS -> R.string.l_files_invalidFileNameError
        }
        Toasts.showError(App.instance.currentActivity, getString(message))
    }

    // Subscribes to uploader events once, re-subscribing only if the previous subscription was disposed
    fun observeUploadStatus() {
        // A live subscription returns early, so calling this after every enqueue adds no duplicate
        // handlers.
        uploadStatusSubscription?.let {
            if (!it.isDisposed) return
        }
        // No scheduler is set here, so the handler runs on whatever thread the status stream emits
        // on. Every error is logged and reported, and a quota error also shows the storage prompt,
        // but only when an activity is current.
        uploadStatusSubscription = FileManager.uploader.getUploadStatus().subscribe {
            val error = it.error
            if (error != null) {
                App.logException(error, "Uploading file", report = true)
                if (error is QuotaExceededException) {
                    App.instance.currentActivity?.let { Toasts.showStorageCta(it) }
                }
            }
        }
    }

    fun handleOpenWithFile() {
        val prefs = Prefs.preferences

        val filePath = prefs.getString("open_with_file_path", null)
        val fileMod = prefs.getLong("open_with_file_mod", 0L)
        val fileDir = prefs.getString("open_with_file_dir", null)

        val file = if (!filePath.isNullOrEmpty()) File(filePath) else null
        if (file != null && file.exists()) {
            // Any difference in the timestamp counts as an edit: stored 1000 and current 2000
            // triggers an upload, while equal values upload nothing.
            if (fileMod != file.lastModified()) {
                logVerbose("FilesHelper", "Opened file has changed")
                val uri = getFileUri(file)
                // The upload is skipped without notice if FileProvider rejects the file (null URI)
                // or no target folder was saved.
                if (uri != null && !fileDir.isNullOrEmpty()) {
                    logVerbose("FilesHelper", "Enqueue file to upload")
                    uploadFilesFromUris(listOf(uri), fileDir, FileUploader.OverwriteMode.UPDATE)
                }
            }
        } else {
            logError("FilesHelper", "Opened file does not exist")
        }

        // The three keys are cleared on every path, including a missing or unchanged file, so the
        // same open-with session is never handled twice.
        prefs.edit().putString("open_with_file_path", null).apply()
        prefs.edit().putLong("open_with_file_mod", 0L).apply()
        prefs.edit().putString("open_with_file_dir", null).apply()
    }

    /**
     * Several types share a drawable (DOCUMENT and DOCUMENT_TEXT, both spreadsheet types, both
     * presentation types), and any unlisted type falls to the default icon.
     */
    fun getFileIconRes(fileItem: FileItem): Int =
        when (fileItem.iconType) {
            FileItem.IconType.FOLDER -> R.drawable.icon_list_folder
            FileItem.IconType.IMAGE -> R.drawable.icon_list_image
            FileItem.IconType.VIDEO -> R.drawable.icon_list_video
            FileItem.IconType.AUDIO -> R.drawable.icon_list_audio
            FileItem.IconType.ARCHIVE -> R.drawable.icon_list_archive
            FileItem.IconType.DOCUMENT -> R.drawable.icon_list_document_text
            FileItem.IconType.DOCUMENT_OFFICE -> R.drawable.icon_list_document_office
            FileItem.IconType.DOCUMENT_TEXT -> R.drawable.icon_list_document_text
            FileItem.IconType.EBOOK -> R.drawable.icon_list_ebook
            FileItem.IconType.EBOOK_ADOBE -> R.drawable.icon_list_ebook_pdf
            FileItem.IconType.SPREADSHEET -> R.drawable.icon_list_spreadsheet
            FileItem.IconType.SPREADSHEET_OFFICE -> R.drawable.icon_list_spreadsheet
            FileItem.IconType.PRESENTATION -> R.drawable.icon_list_presentation
            FileItem.IconType.PRESENTATION_OFFICE -> R.drawable.icon_list_presentation
            FileItem.IconType.APPLICATION -> R.drawable.icon_list_application
            FileItem.IconType.BINARY -> R.drawable.icon_list_binary
            else -> R.drawable.icon_list_default
        }
    
    fun getFileSubtitle(fileItem: FileItem, isDownloaded: Boolean): String {
        var date: String? = null

        // Shows the running operation with its progress, otherwise the item's date
        val (operation: String?, operationProgress: Int) = fileItem.operation?.let {
            when (it) {
                is OperationUpload -> {
                    // A failed upload returns from the whole function, so that subtitle carries
                    // only the failure text and no file size.
                    if (it.error != null) {
                        return getString(R.string.l_common_uploadFailed)
                    } else {
                        // Progress is a fraction scaled to a truncated percent, so 0.456 becomes
                        // 45.
                        getString(R.string.l_files_itemStatusUploaded) to (it.progress * 100f)
                            .toInt()
                    }
                }

                is OperationDownload -> {
                    getString(R.string.l_files_itemStatusDownloaded) to (it.progress * 100f)
                        .toInt()
                }

                else -> {
                    // An operation of any other kind is treated like no operation: the subtitle
                    // shows the item's relative date.
                    val timestamp =
                        if (getSortingType() == FileTreeBrowser.Sort.CREATED_DESC_DIR_FIRST) fileItem.createdAt else fileItem.modifiedAt
                    date = CommonUtils.getRelativeTime(timestamp)
                    null to 0
                }
            }
        } ?: if (isDownloaded) {
            // A downloaded item with no running operation gets the downloaded label with progress
            // 0, which still goes through the operation format below.
            getString(R.string.l_files_itemStatusDownloaded) to 0
        } else {
            val timestamp =
                if (getSortingType() == FileTreeBrowser.Sort.CREATED_DESC_DIR_FIRST) fileItem.createdAt else fileItem.modifiedAt
            date = CommonUtils.getRelativeTime(timestamp)
            null to 0
        }
        // date is set only on the branches that produce a null operation, so one of the two texts
        // is always chosen.
        val text = if (operation.isNullOrBlank()) {
            date
        } else {
            getFormattedString(R.string.l_files_itemOperationFormat, operation, operationProgress)
        }
        // The file size always leads the subtitle, and orEmpty keeps a null relative time from
        // printing as text.
        return getFormattedString(R.string.l_files_itemDateFormat, formatFileSize(fileItem.size), text.orEmpty())
    }

    fun getSortingType(): FileTreeBrowser.Sort {
        // Stored values 0 to 4 select a sort, and any other value falls back to name order, the
        // same as the default 0.
        when (Prefs.preferences.getInt("files_sorting_type", 0)) {
            0 -> return FileTreeBrowser.Sort.NAME_ASC_DIR_FIRST
            1 -> return FileTreeBrowser.Sort.TYPE_ASC_DIR_FIRST
            2 -> return FileTreeBrowser.Sort.SIZE_DESC_DIR_FIRST
            3 -> return FileTreeBrowser.Sort.MODIFIED_DESC_DIR_FIRST
            4 -> return FileTreeBrowser.Sort.CREATED_DESC_DIR_FIRST
        }
        return FileTreeBrowser.Sort.NAME_ASC_DIR_FIRST
    }
    
    /**
     * Returns null for a null file or when FileProvider rejects the file with
     * IllegalArgumentException, such as a path outside the provider's configured roots.
     */
    fun getFileUri(file: File?): Uri? {
        if (file != null) {
            try {
                // The authority string must match a FileProvider declared in the app manifest, or
                // every call ends in the caught exception.
                return FileProvider.getUriForFile(
                    appContext,
                    "com.telkomsigma.mobilecloudbisnis.fileProvider",
                    file
                )
            } catch (_: IllegalArgumentException) {
            }
        }
        return null
    }

    /**
     * With a null activity the let is skipped and the expression yields null.
     */
    fun showLowStorageDialog(requestedBytes: Long, activity: ActivityBase?) = activity?.let {
        Dialogs.showOkDialog(it, getString(R.string.l_notification_lowStorageSpaceAtDownload)) {
            // The storage-management intent exists only from API 26, so on older versions the
            // dialog action does nothing; with a null activity no dialog is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val storageIntent = Intent(StorageManager.ACTION_MANAGE_STORAGE)
                // Tells the system storage screen how many bytes the download needs freed.
                storageIntent.putExtra(StorageManager.EXTRA_REQUESTED_BYTES, requestedBytes)
                activity.startActivity(storageIntent)
            }
        }
    }

    /**
     * The Disposable returned by subscribeBy is not kept, so this request cannot be cancelled from
     * here.
     */
    @SuppressLint("CheckResult")
    fun uploadFilesFromPaths(
        filePaths: List<String>,
        dirPath: String,
        overwriteMode: FileUploader.OverwriteMode
    ) {
        FileManager.uploader.enqueueFilesFromPaths(filePaths, dirPath, overwriteMode)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy({
                App.logException(it, "Error enqueueing files", report = true)
                if (it is InvalidFileNameException)
                    showInvalidFileNameError(it)
                observeUploadStatus()
            }, {
                // Only invalid-name errors in the list are shown to the user; other per-file
                // errors are ignored here.
                it.errorList.forEach { item ->
                    if (item is InvalidFileNameException)
                        showInvalidFileNameError(item)
                }
                // Both outcomes start status observation, so later upload errors are reported
                // whether or not enqueueing succeeded.
                observeUploadStatus()
            })
    }

    @SuppressLint("CheckResult")
    fun uploadFilesFromUris(
        fileUris: List<Uri>,
        dirPath: String,
        overwriteMode: FileUploader.OverwriteMode
    ) {
        // Same flow as the path-based version but for content URIs, which handleOpenWithFile uses
        // for its FileProvider URI.
        FileManager.uploader.enqueueFilesFromUris(fileUris, dirPath, overwriteMode)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy({
                App.logException(it, "Error enqueueing files", report = true)
                if (it is InvalidFileNameException)
                    showInvalidFileNameError(it)
                observeUploadStatus()
            }, {
                it.errorList.forEach { item ->
                    if (item is InvalidFileNameException)
                        showInvalidFileNameError(item)
                }
                observeUploadStatus()
            })
    }
}
