/*
 * Shows that a shared link already has a password and offers to replace it or remove it. The field
 * displays a fixed masked placeholder, not the stored password. Replacing navigates to the
 * create-password screen, passing the same toolbar subtitle; removing asks for confirmation first,
 * then its callback clears the password in ShareLinkHelper and marks the link public.
 */
package com.evsatro.evsatro.ui.photos.share

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.navigation.fragment.navArgs
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.telkomsigma.mobilecloudbisnis.R
import app.navargs.EditPasswordFragmentArgs
import navargs.NoTouchListener
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import app.ui.shared.MaskedPasswordTransformation

class EditPasswordFragment : PhotosBaseFragment() {

    override val stubLayoutRes = R.layout.fragment_link_edit_password
    override val toolbarLayoutRes = R.layout.toolbar_two_lines_back_confirm

    val args by navArgs<EditPasswordFragmentArgs>()

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView?>(R.id.toolbar_title)?.text = getString(R.string.l_common_passwordField)
        toolbar.findViewById<View?>(R.id.toolbar_back)?.setOnClickListener { navigateBackSafely() }
        toolbar.findViewById<TextView?>(R.id.toolbar_subtitle)?.text = args.toolbarSubtitle
        // This screen has no confirm step, so the confirm button is hidden.
        toolbar.findViewById<View?>(R.id.toolbar_confirm)?.setVisibleOrGone(false)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        requireView().findViewById<TextInputEditText>(R.id.edit_password).apply {
            // A fixed run of asterisks, masked again below; the real password is never loaded into
            // this view.
            setText("*****************", TextView.BufferType.EDITABLE)
            transformationMethod = MaskedPasswordTransformation()
            // A NoTouchListener is attached, so the field only displays the placeholder.
            setOnTouchListener(NoTouchListener())
        }

        // Only the subtitle is handed on; the create screen reads its starting password from
        // ShareLinkHelper.
        requireView().findViewById<AppCompatTextView>(R.id.set_new_password).setOnClickListener {
            NavHostFragment.findNavController(this).navigate(
                R.id.action_from_edit_to_create_password,
                bundleOf("toolbarSubtitle" to args.toolbarSubtitle),
                null
            )
        }
        requireView().findViewById<AppCompatTextView>(R.id.delete_password).setOnClickListener {
            Dialogs.showMessageDialog(
                requireContext(),
                getString(R.string.l_public_removePassword_notification_subtitle),
                getString(R.string.l_public_removePassword_notification_title),
                R.string.l_public_removePassword_notification_deleteButton,
                R.string.a_common_cancel,
                onDialogCallback = MakePublicCallback(this@EditPasswordFragment)
            )
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val INITIAL_VALUE = 0
    }

    /**
     * Positive action of the removal dialog, which holds a reference to the fragment so it can
     * navigate back afterwards.
     */
    class MakePublicCallback(val fragment: EditPasswordFragment) : Dialogs.DialogCallback {
        override fun onPositiveClick() {
            // Clears the password before switching the type to PUBLIC, then returns to the
            // previous screen.
            ShareLinkHelper.setPassword(null)
            ShareLinkHelper.setType(SharedLinkItem.Type.PUBLIC)
            fragment.navigateBackSafely()
        }

        /**
         * Dismissing the dialog leaves the password and type unchanged.
         */
        override fun onDismissed() {
        }

    }
    /**
     * Positive action that clears the stored link and then opens the create-password screen with
     * the fragment's subtitle.
     */
    class ClearLinkCallback(val fragment: EditPasswordFragment) : Dialogs.DialogCallback {
        override fun onPositiveClick() {
            ShareLinkHelper.setLink(null)
            NavHostFragment.findNavController(fragment).navigate(
                R.id.action_from_edit_to_create_password,
                bundleOf("toolbarSubtitle" to fragment.args.toolbarSubtitle),
                null
            )
        }

        /**
         * Dismissing leaves the link as it was.
         */
        override fun onDismissed() {
        }
    }

}
