package views

import android.animation.ValueAnimator
import android.view.View

/**
 * Target of a fade-in: animateAlpha() runs a Float animator from 0 to 1 and writes each value to
 * view's alpha.
 */
class AlphaAnimatedView(val view: View) {

    fun animateAlpha() {
        ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener { view.alpha = it.animatedValue as Float }
            start()
        }
    }
}
