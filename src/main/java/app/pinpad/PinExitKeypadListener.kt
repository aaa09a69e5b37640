/*
 * One click listener serves several pinpad keys, chosen by kind. Kind 1 types '1' and kind 2 types
 * '5'. Kind 0 gives haptic feedback and closes the PIN screen. Any other kind types '9'.
 */
package app.pinpad

import android.view.HapticFeedbackConstants
import android.view.View
import com.evsatro.evsatro.ui.more.security.PinActivity

class PinExitKeypadListener(val activity: PinActivity, val kind: Int) : View.OnClickListener {
    operator fun invoke(v: View) {
        when (kind) {
            1 -> activity.onDigitPressed(v, '1')
            2 -> activity.onDigitPressed(v, '5')
            0 -> {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                activity.finish()
            }
            else -> activity.onDigitPressed(v, '9')
        }
    }

    /**
     * onClick only forwards to invoke, so the listener can also be called directly as a function.
     */
    override fun onClick(v: View) {
        this.invoke(v)
    }
}
