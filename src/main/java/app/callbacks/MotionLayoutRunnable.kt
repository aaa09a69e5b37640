/*
 * A Runnable that casts its view to MotionLayout and plays its transition to the end state.
 */
package app.callbacks

import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout

class MotionLayoutRunnable(val view: View) : Runnable {
    override fun run() {
        (view as MotionLayout).transitionToEnd()
    }
}
