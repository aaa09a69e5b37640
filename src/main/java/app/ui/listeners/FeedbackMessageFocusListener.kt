/*
 * Responds to focus on the feedback message field by starting a new 250 ms Float animator. It
 * routes each tick to BottomLineAnimationListener with kind 0, and it shows the title at once only
 * while the field is focused.
 */
package app.ui.listeners

import android.animation.ValueAnimator
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.evsatro.evsatro.ui.more.about.FeedbackFragment
import com.telkomsigma.mobilecloudbisnis.R

class FeedbackMessageFocusListener(
    private val fragment: FeedbackFragment
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Gaining focus runs from 0 to 1, which draws the line in. Losing focus runs from 1 to 0.
        val animator = ValueAnimator.ofFloat(if (hasFocus) 0f else 1f, if (hasFocus) 1f else 0f)
        animator.addUpdateListener(BottomLineAnimationListener(fragment, 0))
        (fragment.view?.findViewById<android.view.View>(R.id.feedback_message_title) as AppCompatTextView)
            .also {
                it.visibility = if (!hasFocus) View.INVISIBLE else View.VISIBLE
            }
        animator.duration = 250
        animator.start()
    }

}
