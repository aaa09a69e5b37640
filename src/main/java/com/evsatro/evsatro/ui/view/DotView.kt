/*
 * A single PIN dot whose image follows its state, with a short pop animation whenever it enters
 * FULL or ERROR from a different state.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.ScaleAnimation

import androidx.appcompat.widget.AppCompatImageView

import com.telkomsigma.mobilecloudbisnis.R

class DotView(context: Context, attributeSet: AttributeSet?) :
    AppCompatImageView(context, attributeSet) {

    var state = DotViewState.EMPTY
        set(value) {
            when (value) {
                DotViewState.EMPTY -> setImageResource(R.drawable.ic_pin_dot_empty)
                DotViewState.FULL -> setImageResource(R.drawable.ic_pin_dot_full)
                DotViewState.ERROR -> setImageResource(R.drawable.ic_pin_dot_error)
            }
            // field still holds the old state here. For example, EMPTY to FULL animates, while
            // FULL to FULL or any change to EMPTY does not.
            if (value != DotViewState.EMPTY && value != field) {
                val anim = ScaleAnimation(
                    1.25f, 1f, // Start and end values for the X axis scaling
                    1.25f, 1f, // Start and end values for the Y axis scaling
                    Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                    Animation.RELATIVE_TO_SELF, 0.5f
                )

                // Keeps the final 1x scale after the 150 ms animation ends.
                anim.fillAfter = true
                anim.duration = 150
                startAnimation(anim)
            }
            field = value
        }

    init {
        // Unlike the property initializer, this assignment runs the setter, so the empty-dot image
        // is drawn; no animation runs for EMPTY.
        state = DotViewState.EMPTY
    }
}
