/*
 * A checked text view that switches its typeface with its checked state, using the medium font
 * when checked and the regular font otherwise.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.core.content.res.ResourcesCompat

import com.telkomsigma.mobilecloudbisnis.R

class CheckableTextView(context: Context, attrs: AttributeSet?): AppCompatCheckedTextView(context, attrs){

    /**
     * This runs on every drawable-state change, including a change of the checked state, so the
     * font follows setChecked without extra calls.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        if (isChecked()){
            typeface = ResourcesCompat.getFont(context, R.font.font_medium)
        } else {
            typeface = ResourcesCompat.getFont(context, R.font.font_regular)
        }
    }
}
