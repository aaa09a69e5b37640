package com.evsatro.evsatro.ui.utils

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView

/**
 * Loading spinner of the media screens: an image that turns round once a second while it is
 * shown on screen, and stands still while it is hidden or detached.
 */
class SpinnerImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

    // Built on first show. The view's constructor may already report a visibility change, before
    // this class's fields are set, so nothing here may be needed that early.
    private var spin: ObjectAnimator? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateSpin()
    }

    override fun onDetachedFromWindow() {
        spin?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateSpin()
    }

    private fun updateSpin() {
        if (isAttachedToWindow && isShown) {
            val animator = spin ?: ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f).apply {
                duration = 1000L
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
            }.also { spin = it }
            if (!animator.isStarted) animator.start()
        } else {
            spin?.cancel()
        }
    }
}
