/*
 * Shows a file being downloaded and opens it once it is ready. On creation it opens a local copy
 * at once if one exists; otherwise it starts DownloadFileVM. The view observes the VM's state to
 * update the progress text, log errors and navigate to a viewer on Success. Both the toolbar back
 * button and backPressHandler ask for confirmation first, and confirming cancels the download and
 * navigates back.
 */
package com.evsatro.evsatro.ui.files.download

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.formatFileSize
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import download.DownloadFragmentArgs
import download.DownloadState
import com.evsatro.evsatro.ui.files.utils.getLocalFile

class DownloadFragment : BaseFragment() {

    override val toolbarLayoutRes: Int
        get() = R.layout.toolbar_title_back
    override val stubLayoutRes: Int
        get() = R.layout.fragment_download_file
    override val hasDivider: Boolean
        get() = false
    override val navStateFlag: Boolean?
        get() = false

    private val args by navArgs<DownloadFragmentArgs>()
    private val fileItem: FileItem by lazy { args.fileItem }
    /**
     * Formatted once and reused as the total in every progress update.
     */
    private val fileSizeStr: String by lazy { formatFileSize(fileItem.size) }

    private val viewModel by viewModels<DownloadFileVM>()

    override val backPressHandler: (() -> Unit)?
        get() = onBackPressedCallback

    /**
     * Bound at construction, so backPressHandler always returns the same function.
     */
    private val onBackPressedCallback = this::showCancelDialog

    private var cancelDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a local copy the VM is never started. A later cancel then finds no item and does
        // nothing. The nav-arg item is opened, not localItem.
        val localItem = fileItem.getLocalFile()
        // onCreate runs again after recreation, but the VM survives, so its guard makes the
        // repeated downloadFileItem call a no-op.
        if (localItem != null) openFile(fileItem)
        else viewModel.downloadFileItem(fileItem)
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<View>(R.id.toolbar_back)
            ?.setOnClickListener { onBackButtonPressed(it) }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<AppCompatTextView>(R.id.downloading_file).text = fileItem.name

        // LiveData delivers the latest state as soon as observation starts, so a recreated view
        // resumes from the current progress.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is DownloadState.Error -> {
                    // Errors are only logged. The views keep whatever the last Progress state set.
                    App.logException(state.error, "Download file item")
                }
                is DownloadState.Progress -> {
                    if (state.progress > 0F) {
                        requireView().findViewById<AppCompatImageView>(R.id.download_status_icon)
                            ?.also { it.setVisibleOrGone(value = true) }
                        requireView().findViewById<TextView>(R.id.download_status_txt)
                            ?.also {
                                // Progress is used as a fraction of the total size. For example,
                                // size 2,000,000 and progress 0.25 give 500,000 bytes, formatted
                                // with the integer byte format and shown against fileSizeStr.
                                it.text = getString(
                                    R.string.l_common_galleryProgressFormat,
                                    formatFileSize(
                                        (fileItem.size * state.progress).toLong(),
                                        getString(
                                            R.string.l_common_byteCountFormatInteger
                                        )
                                    ),
                                    fileSizeStr
                                )
                            }
                    } else {
                        // Zero progress, which is the VM's initial state, hides the icon and shows
                        // the generic downloading text.
                        requireView().findViewById<AppCompatImageView>(R.id.download_status_icon)
                            ?.also { it.setVisibleOrGone(value = false) }
                        requireView().findViewById<TextView>(R.id.download_status_txt)
                            ?.also { it.setText(R.string.l_common_downloading) }
                    }
                }
                is DownloadState.Success -> {
                    // Navigation uses the item returned by the downloader, not the nav-arg item.
                    openFile(state.fileItem)
                }
            }
        }
    }

    override fun onDestroyView() {
        // Dismissed here so the dialog does not stay on screen after its view is gone.
        cancelDialog?.apply { if (isShowing) dismiss() }
        super.onDestroyView()
    }

    private fun openFile(item: FileItem) {
        // Only the EBOOK_ADOBE icon type goes to the PDF viewer; every other type goes to the
        // open-with screen. Both routes pass the item under the "fileItem" key.
        if (item.iconType == FileItem.IconType.EBOOK_ADOBE) {
            findNavController().navigate(
                R.id.action_fragment_download_to_pdf_viewer,
                bundleOf("fileItem" to item)
            )
        } else {
            findNavController().navigate(
                R.id.action_fragment_download_to_open_with,
                bundleOf("fileItem" to item)
            )
        }
    }

    private fun onBackButtonPressed(@Suppress("UNUSED_PARAMETER") v: View?) {
        showCancelDialog()
    }

    /**
     * Each call builds a new dialog and keeps only the latest reference, which onDestroyView
     * dismisses.
     */
    fun showCancelDialog() {
        cancelDialog = Dialogs.showMessageDialog(
            requireActivity(),
            getString(R.string.l_files_cancelDownloadingFile),
            onDialogCallback = object : Dialogs.DialogCallback {
                // Dismissing the dialog leaves the download running; only the positive button
                // cancels it.
                override fun onDismissed() {}
                override fun onPositiveClick() {
                    viewModel.cancelDownload()
                    navigateBackSafely()
                }
            })
    }
}
