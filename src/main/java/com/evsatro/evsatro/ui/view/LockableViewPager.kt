/*
 * A view pager whose paging can be switched off through swipeLocked, which blocks swipe
 * interception, key-driven paging and the horizontal scroll report.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class LockableViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    var swipeLocked = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return try {
            // Only single-pointer gestures can start a swipe, and exceptions from the pager's
            // intercept logic are caught and treated as not intercepting.
            !swipeLocked && event.pointerCount == 1 && super.onInterceptTouchEvent(event)
        } catch (e: Exception) {
            false
        }
    }

    override fun executeKeyEvent(event: KeyEvent): Boolean = if (swipeLocked) false else super.executeKeyEvent(event)
    override fun canScrollHorizontally(direction: Int): Boolean {
        // Reporting no horizontal scroll while locked lets parents and children treat the pager as
        // fixed.
        return !swipeLocked && super.canScrollHorizontally(direction)
    }
}
