/*
 * A text view that can parse its XML text as HTML and applies a font named by an attribute,
 * resolved the same way as in FontRadioButton.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Html
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.evsatro.evsatro.tool.getFontTypeface
import com.telkomsigma.mobilecloudbisnis.R

class FontTextView : AppCompatTextView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FontTextView)
        // Index 0 of the FontTextView styleable enables HTML, and the markup is parsed only once,
        // at construction.
        if (a.getBoolean(0, false)) text = Html.fromHtml(text.toString())

        a.getString(3)?.let {
            // The font is skipped in the layout editor, where isInEditMode is true, so the preview
            // keeps the default font.
            if (it.isNotEmpty() && !isInEditMode) {
                val font = getFontTypeface(context, it) ?: Typeface.create(it, typeface?.style ?: 0)
                font?.let {
                    typeface = font
                    paintFlags = paintFlags.or(Paint.SUBPIXEL_TEXT_FLAG)
                }
            }
        }

        a.recycle()
    }
}
