package app.callbacks;

import android.content.DialogInterface;

import com.evsatro.evsatro.ui.Dialogs;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Shared {@link DialogInterface.OnClickListener}; {@code kind} selects the branch:
 *
 * - 0: invokes the optional click action
 * - 1: hides the keyboard of the captured input field
 * - otherwise: confirm?.onNegative()
 */
public final class DialogOptionClickListener implements android.content.DialogInterface.OnClickListener {

    private static final int KIND_OPTION       = 0;
    private static final int KIND_HIDE_KB      = 1;

    public final int kind;
    public final Object target;

    /**
     * target must suit kind: a Function0 for 0, a TextInputEditText for 1, otherwise a
     * ConfirmCallback; a mismatch throws ClassCastException on click.
     */
    public DialogOptionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any kind other than 0 or 1, including negative values, calls onNegative.
        switch (kind) {
            case KIND_OPTION: {
                kotlin.jvm.functions.Function0<?> cb = (kotlin.jvm.functions.Function0<?>) target;
                if (cb != null) cb.invoke();
                break;
            }
            case KIND_HIDE_KB: {
                Dialogs.INSTANCE.hideKeyboard((TextInputEditText) target);
                break;
            }
            default: {
                Dialogs.ConfirmCallback cb = (Dialogs.ConfirmCallback) target;
                if (cb != null) cb.onNegative();
                break;
            }
        }
    }
}
