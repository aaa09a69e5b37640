/*
 * A dialog callback that gives keyboard-tap haptic feedback on either outcome and, on the positive
 * button, also logs out through the application instance.
 */
package com.evsatro.evsatro.ui.more.security

import android.view.HapticFeedbackConstants
import android.view.View
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.Dialogs

internal class PinDialogListener(
    private val view: View,
) : Dialogs.DialogCallback {
    override fun onPositiveClick() {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        App.instance.logOut()
    }
    override fun onDismissed() {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }
}
