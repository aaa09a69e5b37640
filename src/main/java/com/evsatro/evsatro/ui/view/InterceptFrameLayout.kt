/*
 * A frame layout that claims every touch event for itself, so its children do not receive touch
 * gestures and only this layout's own touch handling runs.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class InterceptFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true
}
