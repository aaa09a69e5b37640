/*
 * A radio button that applies a font named by the first attribute of its styleable. It tries
 * getFontTypeface, falls back to Typeface.create with the current style (or 0 when no typeface is
 * set), and enables subpixel text when a font is applied.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatRadioButton

import com.evsatro.evsatro.tool.getFontTypeface
import com.telkomsigma.mobilecloudbisnis.R

class FontRadioButton : AppCompatRadioButton {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FontRadioButton)

        a.getString(0)?.let {
            if (it.isNotEmpty()) {
                val font = getFontTypeface(context, it) ?: Typeface.create(it, typeface?.style ?: 0)
                font?.let {
                    typeface = font
                    paintFlags = paintFlags.or(Paint.SUBPIXEL_TEXT_FLAG)
                }
            }
        }

        // The TypedArray is recycled once its values are read.
        a.recycle()
    }
}
