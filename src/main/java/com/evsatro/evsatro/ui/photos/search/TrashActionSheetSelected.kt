/*
 * Acts on the trash items currently selected, from a bottom sheet that shows their count and
 * offers restore and delete. Each action sits behind a yes/no message dialog. On yes, the callback
 * calls a dispatch method on PhotosRootVM, and no items are passed from the sheet, so the view
 * model works from its own selection. The view model is looked up from the PhotosNavFragment host
 * when the view is created.
 */
package com.evsatro.evsatro.ui.photos.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.evsatro.evsatro.ui.photos.PhotosRootFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.telkomsigma.mobilecloudbisnis.R

class TrashActionSheetSelected : BaseBottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.sheet_photos_trash_selected, container, false).apply {
        val viewModel: PhotosRootVM = ViewModelProvider(
            getCurrentPrimaryFragment(requireActivity().supportFragmentManager)
                as PhotosNavFragment
        ).get(PhotosRootVM::class.java)
        // The count is read once at inflation and is not refreshed while the sheet stays open.
        val count = viewModel.selectedPhotoItems.size
        findViewById<AppCompatTextView>(R.id.photos_selected_count)
            .text = "$count"
        findViewById<AppCompatTextView>(R.id.photos_selected_title)
            .text = this@TrashActionSheetSelected.resources
                .getQuantityString(R.plurals.l_common_selectedItems, count, count)
        findViewById<LinearLayoutCompat>(R.id.action_restore)
            .setOnClickListener {
                // The operation runs only after the user confirms in the dialog.
                Dialogs.showMessageDialog(
                    requireActivity(), getString(R.string.m_photos_continueDeletion), getString(R.string.m_photos_restoreSelectedTrash),
                    R.string.common_yes, R.string.common_no,
                    RestoreSelectedListener(viewModel)
                )
            }
        findViewById<LinearLayoutCompat>(R.id.action_delete)
            .setOnClickListener {
                Dialogs.showMessageDialog(
                    requireActivity(), getString(R.string.m_photos_continueDeletion), getString(R.string.m_photos_deleteSelectedTrash),
                    R.string.common_yes, R.string.common_no,
                    DeleteSelectedListener(viewModel)
                )
            }
    }

    /**
     * This is a nested class, so it keeps only the view model and no reference to the fragment.
     */
    class RestoreSelectedListener(val viewModel: PhotosRootVM) : Dialogs.DialogCallback {
        override fun onPositiveClick() {
            // Which items get restored is decided inside the view model, at the moment the user
            // confirms.
            viewModel.dispatchSelectedTrashRestore()
        }
        override fun onDismissed() {}
    }

    class DeleteSelectedListener(val viewModel: PhotosRootVM) : Dialogs.DialogCallback {
        override fun onPositiveClick() {
            viewModel.dispatchSelectedTrashOp()
        }
        /**
         * The callback does nothing on dismissal, so no operation is dispatched.
         */
        override fun onDismissed() {}
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}
