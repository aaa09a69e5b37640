/*
 * Reacts to focus changes, with behaviour chosen by kind. Kind 0 animates the feedback email's
 * bottom line over 250 ms, running 0 to 1 on focus and 1 to 0 on blur, and switches the email
 * title's visibility at once instead of animating it. Kind 1 builds the same Float animator for
 * the create-album screen and passes every tick to AnimationUpdateListener with code 1.
 */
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
        when (kind) {
            0 -> {
                with(target as FeedbackFragment) {
                    val animator = ValueAnimator.ofFloat(if (hasFocus) 0f else 1f, if (!hasFocus) 0f else 1f)
                    // The title is hidden on focus loss and shown on focus gain.
                    animator.addUpdateListener {
                        this.view?.findViewById<android.view.View>(R.id.email_animated_bottom_line)
                            ?.apply {
                                scaleX = animator.animatedValue as Float
                            }
                    }
                    (this.view?.findViewById<android.view.View>(R.id.feedback_email_title) as AppCompatTextView)
                        .visibility = if (!hasFocus) View.INVISIBLE else View.VISIBLE
                    animator.duration = 250
                    animator.start()
                }
            }
            1 -> with(target as CreateAlbumFragment) {
                // This is the same start and end rule as kind 0, so a second focus change starts a
                // new animator from the opposite end.
                val animator = ValueAnimator.ofFloat(if (hasFocus) 0f else 1f, if (!hasFocus) 0f else 1f)
                animator.addUpdateListener(
                    AnimationUpdateListener(
                        this,
                        1
                    )
                )
                animator.duration = 250
                animator.start()
            }
            else -> with(target as ScaleAnimatedView) {
                fadingView.scaleX = fadingView.scaleX
            }
        }
    }
}
