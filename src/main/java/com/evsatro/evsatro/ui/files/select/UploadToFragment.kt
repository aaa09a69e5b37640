/*
 * Picks a destination folder for the URIs passed in the navigation arguments and uploads them
 * there. On confirm, each URI's file name is matched against the names in the current listing to
 * separate conflicts from new files. With no conflicts every URI uploads; otherwise a yes/no
 * dialog chooses between all files and only the non-conflicting ones. uploadAndFinish starts the
 * upload, shows a toast, stores the folder in the activity view model and opens files home once
 * resumed. The navigated flag stops onPause from navigating back after an upload or finish has
 * begun.
 */
package com.evsatro.evsatro.ui.files.select

import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.navArgs
import app.photos.ui.UploadToFragmentArgs
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.utils.dismissIfShowing
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.telkomsigma.mobilecloudbisnis.R
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment

class UploadToFragment : SelectBaseFragment() {

    private val navArgs by navArgs<UploadToFragmentArgs>()

    /**
     * Set once an upload starts or the activity is finishing, so onPause() skips its back navigation.
     */
    private var navigated = false

    /**
     * Pausing before any upload or finish dismisses an open conflict dialog and navigates back.
     */
    override fun onPause() {
        if (!navigated) {
            if (!(activity as NavActivity).isDestroyed) {
                conflictDialog.dismissIfShowing()

                navigateBackSafely()
            }
        }
        super.onPause()
    }

    private var conflictDialog: AlertDialog? = null


    @get:JvmName("titleTextValue")
    private val titleText by lazy { getString(R.string.l_files_uploadToTitle) }
    private val confirmText by lazy { getString(R.string.a_common_upload) }

    override fun getTitleText(): String = titleText

    override fun getConfirmButtonText(): String {
        return confirmText
    }

    override fun navigateBack() {
        finishSelection()
    }

    override fun finishSelection() {
        navigated = true
        activity?.finishAndRemoveTask()
    }

    /**
     * Keyed by file name, so two URIs with the same name keep only the later one.
     */
    private val conflictFiles = mutableMapOf<String, Uri>()
    private val nonConflictFiles = mutableMapOf<String, Uri>()

    override fun confirmSelection() {
        navArgs.uris.forEach { uri ->
            uri.path?.let { path ->
                val name = path.substringAfterLast('/', path)
                // Only exact name matches in the folder currently listed count as conflicts.
                val exists = adapter.currentList.find { it.name == name }
                if (exists != null) {
                    conflictFiles[name] = uri
                } else {
                    nonConflictFiles[name] = uri
                }
            }
        }

        // URIs with a null path are in neither map but still upload here, since the full navArgs
        // list is used.
        if (conflictFiles.isEmpty()) {
            uploadAndFinish(navArgs.uris.toList())
        } else {
            // One conflict uses a fixed message; more use the plural, for example 2 conflicts out
            // of 5 URIs.
            val message = if (conflictFiles.size == 1) {
                getString(R.string.l_files_uploadFileConflictMessage)
            } else {
                resources.getQuantityString(
                    R.plurals.l_files_uploadFilesConflictMessage,
                    conflictFiles.size,
                    conflictFiles.size,
                    navArgs.uris.size
                )
            }
            conflictDialog = Dialogs.showMessageDialog(
                requireContext(),
                message,
                null,
                R.string.a_common_yes,
                R.string.a_common_no,
                object : Dialogs.DialogCallback {
                    // "Yes" uploads every URI, conflicting names included, with
                    // OverwriteMode.UPDATE.
                    override fun onPositiveClick() {
                        uploadAndFinish(navArgs.uris.toList())
                    }

                    // Dismissal uploads only the non-conflicting files; if there are none,
                    // uploadAndFinish finishes the task.
                    override fun onDismissed() {
                        uploadAndFinish(nonConflictFiles.values.toList())
                    }
                },
                false
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    private fun uploadAndFinish(urisToUpload: List<Uri>) {
        // navigated is set first so the pause caused by leaving does not trigger
        // navigateBackSafely; an empty list finishes the task instead.
        if (urisToUpload.isNotEmpty()) {
            navigated = true
            // The path is read once, so the upload, the view model and the navigation all use the
            // same folder.
            val currentPath = currentPath
            FilesHelper.uploadFilesFromUris(
                urisToUpload,
                currentPath,
                FileUploader.OverwriteMode.UPDATE
            )
            Toasts.showSuccess(
                hostActivity,
                hostActivity?.resources?.getQuantityString(
                    R.plurals.l_files_willBeUploadedMessage,
                    urisToUpload.size,
                    urisToUpload.size
                )
            )
            navActivityViewModel.currentPath.value = currentPath
            // Navigation waits until the fragment is resumed before opening files home.
            lifecycleScope.launchWhenResumed {
                NavHostFragment.findNavController(this@UploadToFragment)
                    .navigate(R.id.action_to_files_home, null, null)
            }
        } else finishSelection()
    }

    private val viewCache = mutableMapOf<Int, View>()
    override fun clearCache() {
        viewCache.clear()
    }

    override fun findCachedView(id: Int): View? {
        return  viewCache[id]
            ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }
}
