package app.ui.listeners

import android.animation.ValueAnimator
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.photos.ui.AnimationUpdateListener
import com.evsatro.evsatro.ui.more.about.FeedbackFragment
import com.evsatro.evsatro.ui.photos.albums.create.CreateAlbumFragment
import com.telkomsigma.mobilecloudbisnis.R
import views.ScaleAnimatedView

class MultiFocusListener(
    private val target: Any,
    private val kind: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val i = 0
        val f = 1.0f
        val b1 = target
        // The kind decides what target is cast to: 0 FeedbackFragment, 1 CreateAlbumFragment,
        // otherwise ScaleAnimatedView. A mismatched target throws ClassCastException.
        when (kind) {
            0 -> {
                with(b1 as FeedbackFragment) {
                    // Runs 0 to 1 when focus is gained and 1 to 0 when it is lost.
                    val animator = ValueAnimator.ofFloat(if (hasFocus) 0f else 1f, if (!hasFocus) 0f else f)
                    // The title is hidden (4, INVISIBLE) on focus loss and shown (0, VISIBLE) on
                    // focus gain.
                    animator.addUpdateListener {
                        this.view?.findViewById<android.view.View>(R.id.email_animated_bottom_line)
                            ?.apply {
                                scaleX = animator.animatedValue as Float
                            }
                    }
                    (this.view?.findViewById<android.view.View>(R.id.feedback_email_title) as AppCompatTextView)
                        .visibility = if (!hasFocus) 4 else i
                    animator.duration = 250
                    animator.start()
                }
            }
            1 -> with(b1 as CreateAlbumFragment) {
                val animator = ValueAnimator.ofFloat(if (hasFocus) 0f else 1f, if (!hasFocus) 0f else f)
                animator.addUpdateListener(
                    AnimationUpdateListener(
                        this,
                        1
                    )
                )
                animator.duration = 250
                animator.start()
            }
            else -> with(b1 as ScaleAnimatedView) {
                // Reapplies the current scale and ignores the focus state.
                fadingView.scaleX = fadingView.scaleX
            }
        }
    }
}
