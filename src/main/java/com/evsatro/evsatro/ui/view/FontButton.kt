/*
 * A button that applies a font named by an XML attribute and can parse its XML text as HTML. The
 * font comes from getFontTypeface, with a fallback to Typeface.create by family name and the
 * current style; when a typeface results, subpixel text rendering is also turned on.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Html
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

import com.evsatro.evsatro.tool.getFontTypeface
import com.telkomsigma.mobilecloudbisnis.R

class FontButton : AppCompatButton {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FontButton)
        // Index 1 of the FontButton styleable is the HTML flag, and the text is converted only
        // once, at construction.
        if (a.getBoolean(1, false)) {
            text = Html.fromHtml(text.toString())
        }
        val fontName = a.getString(0)
        fontName?.let {
            if (it.isNotEmpty()) {
                var font = getFontTypeface(context, fontName)
                // The fallback keeps the bold or italic style of the existing typeface, or uses
                // NORMAL when none is set.
                if (font == null) {
                    font = if (typeface != null) {
                        Typeface.create(fontName, typeface.style)
                    } else {
                        Typeface.create(fontName, Typeface.NORMAL)
                    }
                }
                font?.let {
                    typeface = it
                    paintFlags = paintFlags.or(Paint.SUBPIXEL_TEXT_FLAG)
                }
            }
        }
        // The TypedArray is recycled once its values are read.
        a.recycle()
    }
}
