/*
 * A ScrollView that passes every intercept-phase touch event to an optional callback and then lets
 * ScrollView decide. The callback cannot change that decision.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class ScrollViewIntercepted : ScrollView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

    var onInterceptTouchEvent: ((MotionEvent?) -> Unit)? = null

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        onInterceptTouchEvent?.invoke(ev)
        return super.onInterceptTouchEvent(ev)
    }
}
