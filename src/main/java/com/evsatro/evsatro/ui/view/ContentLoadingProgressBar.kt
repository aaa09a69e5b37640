package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar


/**
 * A [ProgressBar] whose [hide] drops the pending callback and removes the view from the layout,
 * and whose [show] makes it visible again.
 */
class ContentLoadingProgressBar : ProgressBar {
    companion object {
        private const val HIDE_DELAY = 0
    }

    private var dismissed = false
    private val hideRunnable = Runnable { visibility = GONE }

    @Synchronized
    fun hide() {
        // Cancels any queued hideRunnable so it cannot run after the bar is already GONE.
        removeCallbacks(hideRunnable)
        dismissed = false
        visibility = GONE
    }

    /** Drops any queued hide and shows the bar at once. */
    @Synchronized
    fun show() {
        removeCallbacks(hideRunnable)
        dismissed = false
        visibility = VISIBLE
    }

    /**
     * Attaching resets the same way, so no queued runnable carries over into the new window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        removeCallbacks(hideRunnable)
        dismissed = false
    }

    /**
     * Detaching drops the queued runnable, so nothing runs against a view that is off screen.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(hideRunnable)
        dismissed = false
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)
}
