/*
 * Editor listener that acts only on the Done IME action: it dismisses the dialog unless keepOpen
 * is set, runs the completion, and consumes the event. It returns false for every other action.
 */
package app.callbacks

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class EditorDoneListener(
    val keepOpen: Boolean,
    val dialog: androidx.appcompat.app.AlertDialog,
    completion: InputValidationTask,
) : TextView.OnEditorActionListener {
    val completion: Runnable = completion

    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (!keepOpen) {
                dialog.dismiss()
            }
            completion.run()
            return true
        }
        return false
    }
}
