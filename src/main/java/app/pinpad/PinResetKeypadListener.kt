package app.pinpad

import android.view.View
import com.evsatro.evsatro.ui.more.security.PinActivity

/**
 * Kind 1 types '2', kind 0 shows the biometric prompt and any other kind types '6'.
 */
class PinResetKeypadListener(val activity: PinActivity, val kind: Int) : View.OnClickListener {
    operator fun invoke(v: View) {
        when (kind) {
            1 -> activity.onDigitPressed(v, '2')
            0 -> activity.showBiometricPrompt()
            else -> activity.onDigitPressed(v, '6')
        }
    }

    override fun onClick(v: View) {
        this.invoke(v)
    }
}
