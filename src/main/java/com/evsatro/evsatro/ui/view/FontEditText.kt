/*
 * An edit text that sets its font from an XML attribute and manages focus and the soft keyboard.
 * It gains focus by touch while enabled; when focus goes, it hides the keyboard and makes itself
 * unfocusable, so the next touch must make it focusable again. Back and the done action clear
 * focus, the hint can be hidden while focused, and the cursor shows only with focus.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.AppCompatEditText

import com.evsatro.evsatro.tool.getFontTypeface
import com.telkomsigma.mobilecloudbisnis.R

open class FontEditText(context: Context, attrs: AttributeSet) :
    AppCompatEditText(context, attrs) {

    /**
     * When true, the hint is blanked while the view has focus and restored when focus is lost.
     */
    var hintOnFocus: Boolean = true
    var clearFocusOnBack: Boolean = true
    var focusableOnTouch: Boolean = false
    /**
     * Read once at construction; later cursor visibility combines this value with focus.
     */
    val originalCursorVisible = isCursorVisible
    /**
     * Holds the hint while it is blanked during focus, and is null otherwise.
     */
    var savedHint: CharSequence? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.FontEditText)
        val fontName = a.getString(1)
        hintOnFocus = a.getBoolean(2, true)
        clearFocusOnBack = a.getBoolean(0, true)

        // Captured before onFocusChanged clears isFocusable, so a view declared focusable stays
        // focusable by touch.
        focusableOnTouch = isFocusable || isFocusableInTouchMode

        fontName?.let {
            if (it.length > 0) {
                var font = getFontTypeface(context, fontName)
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

        a.recycle()
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed whether or not focus is cleared, so it is not passed on while this view
        // handles pre-IME keys.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (clearFocusOnBack) clearFocus()
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }

    override fun onEditorAction(actionCode: Int) {
        when (actionCode) {
            // Both actions drop focus, which hides the keyboard through onFocusChanged; the action
            // is still passed to super.
            EditorInfo.IME_ACTION_UNSPECIFIED,
            EditorInfo.IME_ACTION_DONE -> clearFocus()
        }
        super.onEditorAction(actionCode)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (!gainFocus) {
            // On focus loss the view becomes unfocusable and hides the keyboard, and onTouchEvent
            // makes it focusable again.
            val imm = context?.let { ctx -> ctx.getSystemService(Context.INPUT_METHOD_SERVICE) }
            (imm as? InputMethodManager)?.let {
                isFocusable = false
                it.hideSoftInputFromWindow(windowToken, 0)
            }
        }

        if (hintOnFocus) {
            if (gainFocus) {
                // The hint is saved and blanked so it does not show while the user types.
                savedHint = hint
                hint = ""
            } else {
                // The saved hint is restored only while the hint is still the blank set above, and
                // the saved value is then cleared.
                if (hint === "") hint = savedHint
                savedHint = null
            }
        }

        // For example, a cursor hidden at construction stays hidden even when the view is focused.
        isCursorVisible = originalCursorVisible && gainFocus

        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                // Focus is requested on press because losing focus left the view unfocusable.
                if (focusableOnTouch && isEnabled()) {
                    isFocusable = true
                    isFocusableInTouchMode = true
                    requestFocus()
                }
            }
        }
        return super.onTouchEvent(event)
    }
}
