/*
 * Routes each click to one of five actions chosen by mode, casting target and payload to the types
 * that branch expects: a password visibility toggle, a toast call-to-action, a cleaner checkbox
 * proxy, a photo item callback, or a trash restore confirmation. Mode and both objects are fixed
 * at construction, so an instance always performs the same action. A mismatched pair fails with a
 * ClassCastException only when the view is clicked.
 */
package app.callbacks

import android.text.method.PasswordTransformationMethod
import android.view.View
import app.ui.shared.MaskedPasswordTransformation
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.cleaner.CleanerAnalyzedFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.photos.search.TrashActionSheetSelected
import com.evsatro.evsatro.ui.view.CheckableImageView
import com.evsatro.evsatro.ui.view.ToastsLayout
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.google.android.material.textfield.TextInputEditText
import com.telkomsigma.mobilecloudbisnis.R

// Shared click listener; mode selects what the target/payload pair does.
class ClickDispatcher(
    val target: Any,
    val mode: Int,
    val payload: Any
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // Toggles password visibility while keeping the cursor position
                val input = target as TextInputEditText
                val preview = payload as CheckableImageView

                // Saved before the transformation swap, which can move the cursor, and restored
                // afterwards.
                val selection = input.selectionStart
                preview.isChecked = !preview.isChecked
                // Null shows plain text when the field is currently masked by a
                // PasswordTransformationMethod; otherwise the masking transformation is applied.
                val newTransformation = if (input.transformationMethod is PasswordTransformationMethod) null else MaskedPasswordTransformation()
                input.transformationMethod = newTransformation
                input.setSelection(selection)
            }
            1 -> {
                val toastInfo = target as Toasts.ToastInfo
                val layout = payload as ToastsLayout
                // The call-to-action, if any, runs before the toast animates out of the layout.
                toastInfo.cta?.invoke()
                Toasts.animateOut(view, toastInfo, layout)
            }
            2 -> {
                val fragment = target as CleanerAnalyzedFragment
                val type = payload as CleanerType
                // Clicking the matching checkbox reuses its own listener; a type with no checkbox
                // does nothing.
                fragment.findCheckBox(type)?.callOnClick()
            }
            3 -> {
                val onItemClick = target as ((PhotoItem) -> Unit)
                val item = payload as PhotoItem
                onItemClick.invoke(item)
            }
            else -> {
                // Any mode other than 0 to 3 lands here.
                val fragment = target as TrashActionSheetSelected
                val viewModel = payload as PhotosRootVM
                // The action sheet closes first, then the restore confirmation opens on its
                // context.
                fragment.dismiss()
                // The selection size is passed twice, once to pick the plural form and once as the
                // format argument; for example, 3 selected items picks the form for 3 and fills in
                // 3.
                Dialogs.showMessageDialog(
                    context = fragment.requireContext(),
                    message = fragment.resources.getQuantityString(
                        R.plurals.l_common_itemsRestoreFromTrashConfirmation,
                        viewModel.selectedPhotoItems.size,
                        viewModel.selectedPhotoItems.size
                    ),
                    title = fragment.resources.getQuantityString(
                        R.plurals.l_common_itemsRestoreTitle,
                        viewModel.selectedPhotoItems.size,
                        viewModel.selectedPhotoItems.size
                    ),
                    yesResId = R.string.a_common_restore,
                    noResId = R.string.a_common_cancel,
                    onDialogCallback = object : Dialogs.DialogCallback {
                        override fun onPositiveClick() {
                            // Restore runs only on the positive button; dismissing does nothing.
                            viewModel.dispatchSelectedTrashRestore()
                        }

                        override fun onDismissed() {}
                    }
                )
            }
        }
    }
}
