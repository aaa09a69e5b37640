package app.callbacks;

import android.content.DialogInterface;

import com.evsatro.evsatro.ui.Dialogs;

/**
 * Calls callback.onPositive() when the dialog button is pressed.
 */
public final class DialogConfirmClickListener implements DialogInterface.OnClickListener {

    /** Nullable confirm callback, invoked with no arguments when pressed. */
    public final Dialogs.ConfirmCallback callback;

    /**
     * @param callback Nullable confirm callback to invoke on click.
     */
    public DialogConfirmClickListener(Dialogs.ConfirmCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null callback makes the click do nothing; the button index in which is ignored.
        if (callback != null) callback.onPositive();
    }
}
