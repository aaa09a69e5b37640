/*
 * Offers two actions on the whole trash, restore all and delete all, in a bottom sheet. Each
 * button opens a yes/no message dialog. A yes runs the dialog's callback, which builds a
 * PhotoAction from the view model's timelineTrash and hands it to PhotosBlockingOperationHandler.
 * The view model is resolved from the PhotosNavFragment host each time the view is created, and
 * both callbacks keep that instance.
 */
package com.evsatro.evsatro.ui.photos.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.evsatro.evsatro.ui.photos.PhotosRootFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.telkomsigma.mobilecloudbisnis.R
import photos.action.PhotoAction

class TrashActionSheet : BaseBottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.sheet_photos_trash, container, false).apply {
        // The cast throws if the primary fragment is not a PhotosNavFragment.
        val viewModel: PhotosRootVM = ViewModelProvider(
            getCurrentPrimaryFragment(requireActivity().supportFragmentManager)
                as PhotosNavFragment
        ).get(PhotosRootVM::class.java)
        findViewById<LinearLayoutCompat>(R.id.action_restore_all)
            .setOnClickListener {
                // Nothing runs until the user confirms.
                Dialogs.showMessageDialog(
                    requireActivity(), getString(R.string.m_photos_continueDeletion), getString(R.string.m_photos_restoreAllTrash),
                    R.string.common_yes, R.string.common_no,
                    RestoreAllListener(viewModel)
                )
            }
        findViewById<LinearLayoutCompat>(R.id.action_delete_all)
            .setOnClickListener {
                Dialogs.showMessageDialog(
                    requireActivity(), getString(R.string.m_photos_continueDeletion), getString(R.string.m_photos_deleteAllTrash),
                    R.string.common_yes, R.string.common_no,
                    DeleteAllListener(viewModel)
                )
            }
    }

    /**
     * This is a nested class rather than an inner one, so the callback holds only the view model
     * and no reference to the sheet.
     */
    class RestoreAllListener(val viewModel: PhotosRootVM) : Dialogs.DialogCallback {
        override fun onPositiveClick() {
            // The value of timelineTrash is read when the user confirms, not when the sheet is
            // built.
            PhotosBlockingOperationHandler.handle(
                PhotoAction.TrashItemAction(viewModel.timelineTrash)
            )
        }
        /**
         * Closing the dialog without confirming runs nothing, so the trash stays unchanged.
         */
        override fun onDismissed() {}
    }

    class DeleteAllListener(val viewModel: PhotosRootVM) : Dialogs.DialogCallback {
        override fun onPositiveClick() {
            // This follows the same path as the restore callback but wraps the trash in
            // TrashAllAction instead.
            PhotosBlockingOperationHandler.handle(
                PhotoAction.TrashAllAction(viewModel.timelineTrash)
            )
        }
        override fun onDismissed() {}
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}
