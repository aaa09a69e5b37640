/*
 * Bundles an AlertDialog with the views it shows, so callers can switch it between idle and
 * loading and close it through DialogInterface. setLoading disables both buttons, shows the
 * progress bar in place of the toggle icon and greys the button text; cancel and dismiss forward
 * to the wrapped dialog.
 */
package app.ui

import android.app.Activity
import android.content.DialogInterface
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.evsatro.evsatro.tool.getColor
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.CheckableImageView
import com.google.android.material.textfield.TextInputEditText
import com.telkomsigma.mobilecloudbisnis.R

class LoadingDialog(
    val dialog: AlertDialog,
    val activity: Activity,
    val statusText: AppCompatTextView,
    val inputField: TextInputEditText,
    val progressBar: ProgressBar,
    val toggleIcon: CheckableImageView,
    val positiveButton: Button,
    val negativeButton: Button,
) : DialogInterface {
    fun setLoading(loading: Boolean) {
        positiveButton.isEnabled = !loading
        negativeButton.isEnabled = !loading
        progressBar.setVisibleOrGone(loading)
        toggleIcon.setVisibleOrGone(!loading)

        // Idle colors differ per button, accent for positive and secondary text for negative, so
        // setLoading(false) restores each one.
        positiveButton.setTextColor(getColor(if (loading) R.color.text_disable else R.color.accent_normal, activity))
        negativeButton.setTextColor(getColor(if (loading) R.color.text_disable else R.color.text_secondary, activity))
    }

    override fun cancel() {
        dialog.cancel()
    }

    override fun dismiss() {
        dialog.dismiss()
    }
}
