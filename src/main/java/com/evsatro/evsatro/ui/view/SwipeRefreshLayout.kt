/*
 * A SwipeRefreshLayout that will not start a refresh from touches in left or right edge strips,
 * with widths read from attributes. A width of 0 leaves no strip on that side.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.telkomsigma.mobilecloudbisnis.R

class SwipeRefreshLayout(context: Context, attrs: AttributeSet?) :
    androidx.swiperefreshlayout.widget.SwipeRefreshLayout(context, attrs) {

    private val leftEdgeWidth: Float
    private val rightEdgeWidth: Float

    init {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.DeactivatedSwipeRefreshLayout, 0, 0)
        leftEdgeWidth = a.getDimension(0, 0f)
        rightEdgeWidth = a.getDimension(2, 0f)
        a.recycle()
    }

    // Single-pointer gestures starting near the left or right edge are not intercepted
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Multi-pointer events are never intercepted. Example: width 1000 with 48 on each side
        // rejects x=30 and x=960, while x=500 defers to the superclass.
        return ev.pointerCount == 1
                && !(ev.x < leftEdgeWidth || ev.x > width.toFloat() - rightEdgeWidth)
                && super.onInterceptTouchEvent(ev)
    }
}
