package views

import android.animation.ValueAnimator
import android.view.View
import app.ui.listeners.MultiAnimationListener

/**
 * Target of a fade-in: animateAlpha() runs a Float animator from 0 to 1, and MultiAnimationListener
 * (a kind other than 0) writes each value to view's alpha.
 */
class AlphaAnimatedView(val view: View) {

    fun animateAlpha() {
        ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener(MultiAnimationListener(this@AlphaAnimatedView, 1))
            start()
        }
    }
}
