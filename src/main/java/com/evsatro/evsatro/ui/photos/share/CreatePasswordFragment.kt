/*
 * Lets the user set a password for a shared link and writes it to ShareLinkHelper. The password
 * starts from ShareLinkHelper's current config; if that is blank, an 8-character random one is
 * made when the view is built. The edit field then becomes the source of truth: its change
 * listener keeps password current. Both the toolbar confirm and the copy action run
 * validatePassword first, and only confirm changes the shared link state.
 */
package com.evsatro.evsatro.ui.photos.share

import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.navigation.fragment.navArgs
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.utils.addTextChangeListener
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.CheckableImageView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.telkomsigma.mobilecloudbisnis.R
import app.navargs.CreatePasswordFragmentArgs
import app.ui.shared.MaskedPasswordTransformation
import java.security.SecureRandom

class CreatePasswordFragment : PhotosBaseFragment() {

    override val stubLayoutRes = R.layout.fragment_link_create_password
    override val toolbarLayoutRes = R.layout.toolbar_two_lines_back_confirm

    val args by navArgs<CreatePasswordFragmentArgs>()

    /**
     * Read once when the fragment is constructed, so later changes to ShareLinkHelper's config are
     * not picked up here.
     */
    var password: String? = ShareLinkHelper.configState.value.password

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView?>(R.id.toolbar_title)?.text = getString(R.string.l_common_passwordField)
        toolbar.findViewById<View?>(R.id.toolbar_back)?.setOnClickListener { navigateBackSafely() }
        toolbar.findViewById<TextView?>(R.id.toolbar_subtitle)?.text = args.toolbarSubtitle
        toolbar.findViewById<View?>(R.id.toolbar_confirm)?.setOnClickListener {
            // Nothing is stored unless the password passes validation; the type is set to
            // PASSWORD_PROTECTED before the password itself.
            if (validatePassword(password)) {
                ShareLinkHelper.setType(SharedLinkItem.Type.PASSWORD_PROTECTED)
                ShareLinkHelper.setPassword(password)
                // Navigates back only while the fragment is still attached.
                if (isAdded) {
                    navigateBackSafely()
                }
            }
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // A blank or null starting value means a new password is generated; any existing one is
        // kept as it is.
        if (password.isNullOrBlank()) {
            ShareLinkHelper.configFlow
            val rand = SecureRandom()
            val passwordLength = 8
            // The combined alphabet has 26 + 26 + 10 + 25 = 87 characters, and the key listener
            // below accepts this same set.
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz" + "0123456789" + "~!?@#$%^&*_-+()[]{}></\\| "
            password = buildString(passwordLength) {
                // The first four characters are always one uppercase letter, one lowercase letter,
                // one digit and one of the 25 symbols, in that order, so every generated password
                // holds each class.
                append("ABCDEFGHIJKLMNOPQRSTUVWXYZ"[rand.nextInt(26)])
                append("abcdefghijklmnopqrstuvwxyz"[rand.nextInt(26)])
                append("0123456789"[rand.nextInt(10)])
                append("~!?@#$%^&*_-+()[]{}></\\| "[rand.nextInt(25)])
                // Fills the remaining four positions from all 87 characters, for a total length of
                // 8.
                while (length < passwordLength) {
                    append(alphabet[rand.nextInt(alphabet.length)])
                }
            }
        }

        requireView().findViewById<TextInputEditText>(R.id.edit_password).apply {
            setText(password, TextView.BufferType.EDITABLE)
            // Typed or pasted characters outside the same 87-character set are rejected.
            setKeyListener(
                DigitsKeyListener.getInstance(
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz" + "0123456789" + "~!?@#$%^&*_-+()[]{}></\\| "
                )
            )
            setRawInputType(InputType.TYPE_CLASS_TEXT or 96)
            transformationMethod = MaskedPasswordTransformation()
        }

        requireView().findViewById<CheckableImageView>(R.id.hide_password).apply {
            // Each tap flips the checked state of the hide toggle.
            setOnClickListener { isChecked = !isChecked }
        }
        // Clearing the field empties password through the change listener below.
        requireView().findViewById<AppCompatImageView>(R.id.clear_password).setOnClickListener {
            requireView().findViewById<TextInputEditText>(R.id.edit_password).setText("")
        }

        // Runs on every edit, including setText calls, so password, the clear icon and the copy
        // button stay in step with the field.
        requireView().findViewById<TextInputEditText>(R.id.edit_password).addTextChangeListener {
            password = it
            requireView().findViewById<AppCompatImageView>(R.id.clear_password)
                .setVisibleOrGone(it.isNotBlank())
            requireView().findViewById<AppCompatTextView>(R.id.copy_password).apply {
                // Enabled for lengths 3 through 128, matching validatePassword's length range; for
                // example, 129 characters disable it, though whitespace-only text still fails on
                // click.
                isEnabled = it.length >= 3 && it.length < 129
            }
        }
        requireView().findViewById<AppCompatTextView>(R.id.copy_password).setOnClickListener {
            if (validatePassword(password)) {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the password as plain text with no label.
                clipboard.setPrimaryClip(ClipData.newPlainText(null, password))
            }
        }

    }

    /**
     * Returns true only for a non-blank password of 3 to 128 characters; otherwise it shows an
     * error toast picked by the first failing check (empty, too short, then too long) and returns
     * false.
     */
    fun validatePassword(password: String?): Boolean {
        if (password.isNullOrBlank()) {
            Toasts.showError(
                activity,
                getString(R.string.l_notification_incorrectPassword),
                getString(R.string.l_notification_passwordEmpty)
            )
        } else if (password.length < 3) {
            Toasts.showError(
                activity,
                getString(R.string.l_notification_incorrectPassword),
                getString(R.string.l_notification_passwordNoLess)
            )
        } else {
            // For example, 128 characters return true, while 129 fall through to the too-long
            // toast.
            if (password.length <= 128) {
                return true
            }
            Toasts.showError(
                activity,
                getString(R.string.l_notification_incorrectPassword),
                getString(R.string.l_notification_passwordNoMore)
            )
        }
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val INITIAL_VALUE = 0
    }

}
