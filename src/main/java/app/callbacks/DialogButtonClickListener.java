package app.callbacks;

import android.content.DialogInterface;

import com.evsatro.evsatro.ui.Dialogs;

/**
 * Shared click dispatcher for dialog buttons; {@code kind} selects the branch:
 * - 0 and 1:   nothing more; the dismiss listener reports the dismissal
 * - otherwise: confirm?.onNeutral()
 */
public final class DialogButtonClickListener implements DialogInterface.OnClickListener {

    private static final int KIND_CALLBACK        = 0;
    private static final int KIND_SECOND_CALLBACK = 1;

    public final int kind;
    public final Object target;

    /**
     * target must suit kind: a DialogCallback for kinds 0 and 1, otherwise a ConfirmCallback, or
     * the cast in onClick throws ClassCastException.
     */
    public DialogButtonClickListener(Object target, int kind) {
        this.kind   = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Kinds 0 and 1 run the same action; every other value, including negative ones, goes to
        // onNeutral.
        switch (kind) {
            case KIND_CALLBACK: {
                // The dialog dismisses after this click, and DialogDismissListener then calls
                // onDismissed once.
                Dialogs.DialogCallback cb = (Dialogs.DialogCallback) target;
                break;
            }
            case KIND_SECOND_CALLBACK: {
                Dialogs.DialogCallback cb = (Dialogs.DialogCallback) target;
                break;
            }
            default: {
                Dialogs.ConfirmCallback cc = (Dialogs.ConfirmCallback) target;
                if (cc != null) cc.onNeutral();
                break;
            }
        }
    }
}
