/*
 * A nested scroll view that passes each event seen during touch interception to an optional
 * observer before the scrolling logic decides.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.core.widget.NestedScrollView

class NestedScrollViewIntercepted(context: Context, attrs: AttributeSet?) :
    NestedScrollView(context, attrs, 0) {

    var onInterceptTouchEvent: ((MotionEvent) -> Unit)? = null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The observer cannot change the result, because interception is still decided by
        // NestedScrollView.
        onInterceptTouchEvent?.invoke(ev)
        return super.onInterceptTouchEvent(ev)
    }
}
