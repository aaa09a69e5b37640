/*
 * Provides a fast-scroll RecyclerView that lets a sticky header decoration take taps. While it is
 * enabled and has one pointer, touches with y between 0 and the header height are intercepted, and
 * an ACTION_DOWN there fires the header listener with the header's position. For example, with a
 * 48-pixel header, a press at y 30 clicks the header and one at y 60 reaches the list normally.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.evsatro.evsatro.ui.view.fastscroll.FastScrollRecyclerView
import app.timeline.StickyHeaderDecoration

class StickyRecyclerView : FastScrollRecyclerView {

    var stickyHeader: StickyHeaderDecoration? = null

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet, 0)

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        return if (this.isEnabled && e.pointerCount <= 1) {
            if (stickyHeader != null) {
                val start: Float = stickyHeader!!.headerHeight.toFloat()
                if (e.y < 0f || e.y > start) {
                    return super.onInterceptTouchEvent(e)
                } else {
                    if (e.action == MotionEvent.ACTION_DOWN) {
                        stickyHeader?.let {
                            stickyHeader!!.headerListener.onHeaderClick(stickyHeader!!.headerPosition)
                        }
                    }
                }
                true
            } else {
                super.onInterceptTouchEvent(e)
            }
        } else {
            // When disabled or with more than one pointer, every event is intercepted, so child
            // views never receive it.
            true
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (this.isEnabled) {
            super.onTouchEvent(event)
        } else {
            true
        }
    }
}
