/*
 * Runs the validation task on each confirm click, then dismisses the dialog only for non-password
 * input with non-empty text; password dialogs are left open.
 */
package app.callbacks

import android.view.View
import com.google.android.material.textfield.TextInputEditText

class InputDialogConfirmClickListener(
    completion: InputValidationTask,
    val isPassword: Boolean,
    val input: TextInputEditText,
    val dialog: androidx.appcompat.app.AlertDialog
) : View.OnClickListener {
    val completion: Runnable = completion

    override fun onClick(view: View?) {
        completion.run()
        if (isPassword.not() && input.text.isNullOrEmpty().not()) {
            dialog.dismiss()
        }
    }
}
