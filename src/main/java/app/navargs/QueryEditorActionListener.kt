/*
 * Submits the text of the query field when the keyboard's Next action fires, and returns
 * submitQuery's result to say whether the event was consumed. Other actions return false, so the
 * default editor handling still runs.
 */
package app.navargs

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.evsatro.evsatro.ui.photos.share.CollaboratorsFragment
import com.google.android.material.textfield.TextInputEditText
import com.telkomsigma.mobilecloudbisnis.R

class QueryEditorActionListener(
    private val fragment: CollaboratorsFragment,
) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_NEXT) {
            fragment.submitQuery((fragment.view?.findViewById<android.view.View>(R.id.query_txt) as TextInputEditText).text.toString())
        } else {
            false
        }
    }
}
