package app.callbacks;

import android.content.DialogInterface;

/**
 * Click listener that does nothing.
 */
public final class NoOpDialogClickListener implements android.content.DialogInterface.OnClickListener {
    /**
     * Ignores both the dialog and the button index.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // intentionally empty
    }
}
