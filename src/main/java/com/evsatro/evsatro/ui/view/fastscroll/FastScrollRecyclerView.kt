package com.evsatro.evsatro.ui.view.fastscroll

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import fastscroll.FastScroller
import loading.LoadingController

/**
 * RecyclerView with a fast-scroll thumb; touches on the thumb go to the scroller.
 */
open class FastScrollRecyclerView(context: Context, attrs: AttributeSet?, defStyle: Int) :
    RecyclerView(context, attrs, defStyle) {

    var fastScroller: FastScroller? = FastScroller(this)

    /** The listener is told when a thumb drag starts and ends. */
    fun setFastScrollListener(listener: LoadingController.SearchResultsViewListener?) {
        fastScroller?.dragListener = listener
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean =
        fastScroller?.onTouchEvent(e) == true || super.onInterceptTouchEvent(e)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean =
        fastScroller?.onTouchEvent(e) == true || super.onTouchEvent(e)
}
