package app.callbacks

import com.evsatro.evsatro.LoginActivity
import com.evsatro.evsatro.ui.Dialogs

/**
 * Adapts dialog callbacks for a login activity: a positive click runs the supplied action, and any
 * dismissal finishes that activity.
 */
class DialogCallbackAdapter(
    val onPositive: () -> Unit,
    val activity: LoginActivity,
) : Dialogs.DialogCallback {
    override fun onPositiveClick() {
        // Runs the action passed to the constructor; this adapter does not finish the activity on
        // a positive click.
        onPositive.invoke()
    }

    /**
     * Any dismissal finishes the activity.
     */
    override fun onDismissed() {
        activity.finish()
    }
}
