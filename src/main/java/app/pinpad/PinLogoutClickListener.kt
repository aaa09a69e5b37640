/*
 * One click listener serves several pinpad keys, chosen by kind. Kind 1 types '4' and any other
 * kind except 0 types '8'. Kind 0 is logout. It gives haptic feedback and opens a yes/cancel
 * confirmation dialog whose message depends on storageItemCount. A positive count selects the text
 * that mentions offline files. Nothing is logged out until the dialog reports the user's choice.
 */
package app.pinpad

import android.view.HapticFeedbackConstants
import android.view.View
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.more.security.PinActivity
import com.evsatro.evsatro.ui.more.security.PinDialogListener
import com.telkomsigma.mobilecloudbisnis.R

class PinLogoutClickListener(val activity: PinActivity, val kind: Int) : View.OnClickListener {
    operator fun invoke(v: View) {
        when (kind) {
            1 -> activity.onDigitPressed(v, '4')
            0 -> {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                // The logout itself runs in PinDialogListener and only if the user
                // confirms.
                Dialogs.showMessageDialog(
                    context = activity,
                    message =
                        activity.getString(
                            if (activity.storageItemCount > 0) {
                                // logout dialog text when there are offline files
                                R.string.l_common_logoutWithOfflineFilesConfirmation
                            } else {
                                // Used when storageItemCount is zero or less.
                                R.string.l_common_logoutConfirmation
                            },
                        ),
                    title = activity.getString(R.string.a_common_logout),
                    yesResId = R.string.a_common_yes,
                    noResId = R.string.a_common_cancel,
                    onDialogCallback =
                        PinDialogListener(v),
                )
            }
            else -> activity.onDigitPressed(v, '8')
        }
    }

    override fun onClick(v: View) {
        this.invoke(v)
    }
}
