/*
 * Click handler for the password screen. Action 0 navigates back. Any other action gives haptic
 * feedback and hides the keyboard; then, if the fragment accepts its password, it copies the text
 * of the password field to the clipboard and shows a success toast.
 */
package app.navargs

import android.content.ClipData
import android.content.ClipboardManager
import android.view.HapticFeedbackConstants
import android.view.View
import com.evsatro.evsatro.tool.hideKeyboard
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.photos.share.CreatePasswordFragment
import com.google.android.material.textfield.TextInputEditText
import com.telkomsigma.mobilecloudbisnis.R

class PasswordClickListener(
    private val fragment: CreatePasswordFragment,
    private val action: Int
) : View.OnClickListener {

    companion object {
        private const val ACTION_BACK = 0
    }

    override fun onClick(v: View) {
        when (action) {
            ACTION_BACK -> fragment.navigateBackSafely()
            else -> {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                // This lookup and the one below both cast the edit_password view to
                // TextInputEditText, so the fragment's view must contain that field.
                hideKeyboard(fragment.view?.findViewById<android.view.View>(R.id.edit_password) as TextInputEditText)
                if (fragment.validatePassword(fragment.password)){
                    val context = fragment.context
                    val password = (fragment.view?.findViewById<android.view.View>(R.id.edit_password) as TextInputEditText).text.toString()
                    (context!!.getSystemService("clipboard") as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, password))
                    Toasts.showSuccess(fragment.activity, fragment.getString(R.string.l_notification_passwordCopied))
                }
            }
        }
    }
}
