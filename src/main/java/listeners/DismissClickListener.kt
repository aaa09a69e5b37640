package listeners

import android.app.Dialog
import android.view.View

/**
 * Closes the given dialog when its view is clicked; a null dialog makes the click do nothing.
 */
class DismissClickListener(private val dialog: Dialog?) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog?.dismiss()
    }
}
