/*
 * An image view used as a three-state checkbox. Assigning state picks one of three drawables, and
 * the view takes the theme's borderless selectable background for touch feedback.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatImageView

import com.telkomsigma.mobilecloudbisnis.R

class CustomCheckBox(context: Context, attributeSet: AttributeSet?) :
    AppCompatImageView(context, attributeSet) {

    /**
     * Initializing the property does not run the custom setter, so the init block sets the
     * unchecked image itself.
     */
    var state = CheckBoxState.UNCHECKED
        set(value) {
            when (value) {
                CheckBoxState.CHECKED -> setImageResource(R.drawable.ic_checkbox_on)
                CheckBoxState.UNCHECKED -> setImageResource(R.drawable.ic_checkbox_off)
                CheckBoxState.SEMICHECKED -> setImageResource(R.drawable.ic_checkbox_middle)
            }
            field = value
        }

    init {
        setImageResource(R.drawable.ic_checkbox_off)
        val outValue = TypedValue()
        // Passing true follows references, so resourceId holds the final drawable used for the
        // background.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
        setBackgroundResource(outValue.resourceId);
    }
}
