/*
 * Gives a view focus when a touch starts or ends on it, unless it already has focus.
 */
package app.callbacks

import android.view.MotionEvent
import android.view.View

class ViewFocusTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> if (!v.hasFocus()) {
                v.requestFocus()
            }
        }
        // Returning false leaves the touch unconsumed, so the view's own click and touch handling
        // still runs.
        return false
    }
}
