/*
 * A FrameLayout that inflates a button layout and switches between showing its content and showing
 * a spinner. Child views are found through findCachedViewById, which memoizes findViewById
 * results. The inProgress setter hides the content, shows the spinner, blocks clicks and reports
 * the new state. The disabled setter disables the root and image and recolors the text and
 * spinner. Init reads the styled attributes, routes text, disabled and inProgress through those
 * setters, and applies colors last.
 */
package com.evsatro.evsatro.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.telkomsigma.mobilecloudbisnis.R

@SuppressLint("Recycle")
class ProgressButton(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Called from the inProgress setter, so it is still null when init sets inProgress, and only
     * later changes are reported.
     */
    var onProgressChanged: ((Boolean) -> Unit)? = null
    /**
     * Must stay declared above init: initializers and init blocks run in textual order, and init
     * calls findCachedViewById, which reads this map.
     */
    private val views: MutableMap<Int, View> = mutableMapOf()

    var text: String? = null
        set(value) {
            field = value
            findCachedViewById<AppCompatTextView>(R.id.txt_view)?.apply {
                text = value
            }
        }

    var inProgress: Boolean = false
        set(value) {
            field = value
            // Disables this outer view too, so onInterceptTouchEvent returns false while a spinner
            // shows.
            isEnabled = !value
            findCachedViewById<ProgressBar>(R.id.spinner)?.apply {
                setVisibleOrGone(value)
            }
            findCachedViewById<FrameLayout>(R.id.root_view)?.apply {
                isClickable = !value
            }
            findCachedViewById<LinearLayoutCompat>(R.id.content_layout)?.apply {
                setVisibleOrGone(!value)
            }
            onProgressChanged?.invoke(value)
        }

    var disabled: Boolean = false
        set(value) {
            field = value
            isEnabled = !value
            findCachedViewById<FrameLayout>(R.id.root_view)?.apply {
                isEnabled = !value
            }
            findCachedViewById<AppCompatImageView>(R.id.img_view)?.apply {
                isEnabled = !value
            }
            updateTextColors()
        }

    private var enabledColor: ColorStateList? = null
    private var disabledColor: ColorStateList? = null

    fun <T: View?> findCachedViewById(id: Int): T? {
        // Only non-null results are stored, so an id missing from the layout is looked up again on
        // every call. The cast is unchecked, so a wrong T fails at the caller.
        return (views[id] ?: findViewById<View>(id)?.also { views[id] = it })?.let { it as T }
    }

    init {
        inflate(context, R.layout.progress_button_primary, this)
        context.obtainStyledAttributes(attrs, R.styleable.ProgressButton).apply {
            try {
                var index = 1
                val backgroundId = getResourceId(index, -1)
                // getResourceId returns the -1 default when the attribute is absent, so only a set
                // background replaces the layout's own.
                if (backgroundId >= 0) {
                    findCachedViewById<FrameLayout>(R.id.root_view)!!.setBackgroundResource(backgroundId)
                }

                index = 5
                val drawableEndId = getResourceId(index, -1)
                if (drawableEndId >= 0) {
                    findCachedViewById<AppCompatImageView>(R.id.img_view)!!.apply {
                        setVisibleOrGone(true)
                        setImageResource(drawableEndId)
                    }
                }

                text = getString(7)
                // enabledColor is still null here, so this setter's updateTextColors call has no
                // effect until the explicit call at the end.
                disabled = getBoolean(3, false)
                inProgress = getBoolean(6, false)

                enabledColor = getColorStateList(8)
                disabledColor = getColorStateList(4)

                index = 2
                // Falls back to primary_button_height when the attribute is absent.
                findCachedViewById<FrameLayout>(R.id.root_view)!!.layoutParams.height = getDimensionPixelSize(
                    index,
                    context.resources.getDimensionPixelSize(R.dimen.primary_button_height))

                // Text size always comes from the dimension resource, in pixels.
                findCachedViewById<AppCompatTextView>(R.id.txt_view)!!.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.primary_button_text_size)
                )

                index = 0
                findCachedViewById<AppCompatTextView>(R.id.txt_view)!!.setAllCaps(
                    getBoolean(index, resources.getBoolean(R.bool.primary_button_all_caps))
                )

                updateTextColors()
            } finally {
                recycle()
            }
        }
    }

    // Disabled color applies only when a base text color is set
    private fun updateTextColors() {
        enabledColor?.let {
            // Example: disabled with no disabled color keeps the enabled color, and enabled always
            // uses the enabled color.
            val color = if (disabled) disabledColor ?: it else it
            findCachedViewById<AppCompatTextView>(R.id.txt_view)!!.setTextColor(color)
            // The spinner is tinted to match the text, so both change together.
            findCachedViewById<ProgressBar>(R.id.spinner)!!.indeterminateTintList = color
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (!disabled && !inProgress)
            // Feeds the event to root_view so it can show press state and handle the click.
            findCachedViewById<FrameLayout>(R.id.root_view)?.onTouchEvent(ev)
        // Returning true takes the gesture away from the children. While disabled or in progress
        // it returns false and root_view gets nothing.
        return isEnabled && !disabled && !inProgress
    }
}
