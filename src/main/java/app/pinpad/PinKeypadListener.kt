/*
 * One click listener serves several pinpad keys, chosen by kind. Kind 0 types '0', kind 2 types
 * '3', and any other kind except 1 types '7'. Kind 1 is backspace: it edits the view model's
 * passcode state directly instead of going through onDigitPressed.
 */
package app.pinpad

import android.view.HapticFeedbackConstants
import android.view.View
import com.evsatro.evsatro.ui.more.security.PinActivity
import com.evsatro.evsatro.ui.more.security.PinScreenState

class PinKeypadListener(val activity: PinActivity, val kind: Int) : View.OnClickListener {
    operator fun invoke(v: View) {
        when (kind) {
            0 -> activity.onDigitPressed(v, '0')
            2 -> activity.onDigitPressed(v, '3')
            1 -> {
                // Delete the last entered digit
                activity.viewModel.apply {
                    // On an empty passcode nothing is removed, but the haptic tap still runs.
                    if (mutablePasscode.value.isNotEmpty()) {
                        // Drops one character from the end, so "123" becomes "12".
                        mutablePasscode.value = mutablePasscode.value.take(mutablePasscode.value.length - 1)
                        // After a rejected code, backspace clears the whole passcode and restores
                        // currentScreenState, so the user starts over instead of editing the wrong
                        // entry.
                        if (screenState.value == PinScreenState.INVALID_CODE) {
                            mutablePasscode.value = ""
                            mutableScreenState.value = currentScreenState
                        }
                    }
                }
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            }
            else -> activity.onDigitPressed(v, '7')
        }
    }

    override fun onClick(v: View) {
        this.invoke(v)
    }
}
