/*
 * An image view that implements Checkable by adding Android's checked state to its drawable state,
 * so a state-list drawable or tint can react to it. setChecked and toggle update the flag and
 * refresh the drawable state, and that refresh calls onCreateDrawableState, which merges in the
 * extra state.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable

import androidx.appcompat.widget.AppCompatImageView

class CheckableImageView(context: Context?, attrs: AttributeSet?) :
    AppCompatImageView(context!!, attrs), Checkable {

    companion object {
        private val CHECKED_STATE = intArrayOf(android.R.attr.state_checked)
    }

    private var checked: Boolean = false

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        // The drawable state is refreshed only when the value actually changes.
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()
        }
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is reserved so that mergeDrawableStates has room to append state_checked.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (checked) mergeDrawableStates(drawableState, CHECKED_STATE)
        return drawableState
    }

    override fun toggle() {
        setChecked(!checked)
    }
}
