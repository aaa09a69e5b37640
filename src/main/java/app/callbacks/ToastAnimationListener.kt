/*
 * Animator update listener that scales a toast view's height and bottom margin by the animated
 * fraction. For example, 0.5 with viewHeight 120 gives a height of 60. When the fraction reaches
 * exactly 0, the toast is removed from the shared pending list and its view is removed. Then each
 * pending toast whose category tag has no view yet is inflated.
 */
package app.callbacks

import android.animation.ValueAnimator
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.view.ToastsLayout

class ToastAnimationListener(
    val view: View,
    val viewHeight: Int, 
    val self: ToastsLayout, 
    val toastInfo: Toasts.ToastInfo
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val params = view.getLayoutParams() as LinearLayoutCompat.LayoutParams
        params.height = ((animation.animatedValue as Float) * viewHeight).toInt()
        params.bottomMargin = ((animation.animatedValue as Float) * Toasts.toastMargin).toInt()
        view?.setLayoutParams(params)
        self?.invalidate()
        if (animation.animatedValue == 0.0f) {
            val pendingToastsList = Toasts.pendingToasts
            pendingToastsList.remove(toastInfo)
            self?.removeView(view)
            pendingToastsList.forEach {
                val nextView = self?.findViewWithTag<View>(it.category.ordinal)
                if (nextView == null) {
                    Toasts.inflateToastView(self, it)
                }
            }
        }
    }
}
