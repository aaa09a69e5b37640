/*
 * Hides the soft keyboard of one captured input field each time the dialog it is attached to is
 * dismissed. It does this by handing that field to Dialogs.hideKeyboard.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.evsatro.evsatro.ui.Dialogs;
import com.google.android.material.textfield.TextInputEditText;

/**
 * {@link DialogInterface.OnDismissListener} for input-field dialogs that
 * hides the keyboard on dismiss.
 */
public final class InputDialogDismissListener implements android.content.DialogInterface.OnDismissListener {
    public final TextInputEditText inputField;
    public InputDialogDismissListener(TextInputEditText inputField) {
        this.inputField = inputField;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        Dialogs.INSTANCE.hideKeyboard(inputField);
    }
}
