/*
 * Adapts a TextWatcher to a lambda that receives the text as a String after each change.
 */
package app.ui.shared

import android.text.Editable
import android.text.TextWatcher

class TextChangedListener(
    private val listener: (String) -> Unit
) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        listener(editable.toString())
    }

    /**
     * These two callbacks are empty, so the lambda fires once per edit.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
