package app.callbacks3

import com.evsatro.evsatro.LoginActivity
import com.evsatro.evsatro.ui.Dialogs

class DialogCallbackAdapter(
    val onPositive: () -> Unit,
    val activity: LoginActivity,
) : Dialogs.DialogCallback {
    override fun onPositive() {
        onPositive.invoke()
    }

    /**
     * Any dismissal finishes the activity.
     */
    override fun onDismiss() {
        activity.finish()
    }
}
