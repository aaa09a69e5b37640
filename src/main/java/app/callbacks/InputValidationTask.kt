/*
 * Validates a dialog's text field when run: the trimmed text is passed to the listener, and an
 * error message is shown when it is empty.
 */
package app.callbacks

import androidx.appcompat.widget.AppCompatTextView
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.google.android.material.textfield.TextInputEditText
import com.telkomsigma.mobilecloudbisnis.R

class InputValidationTask(
    val input: TextInputEditText,
    val isPassword: Boolean,
    val listener: Dialogs.TextResultListener?,
    val errorView: AppCompatTextView
) : Runnable {
    override fun run() {
        val value = input.text?.trim().toString()
        // Non-password input is reported even when empty; a password is reported only when
        // non-empty.
        if (isPassword.not() || value.isNotEmpty()) {
            listener?.onTextEntered(value)
        }

        if (value.isEmpty()) {
            // The error view is only shown here, never hidden.
            errorView.setVisibleOrGone(true)
            errorView.setText(
                if (isPassword) R.string.l_notification_passwordEmpty
                else R.string.l_notification_emptyNameError
            )
        }
    }
}
