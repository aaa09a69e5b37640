/*
 * A frame layout that turns touches into tap callbacks. Press and release are reported through
 * onTapDown and onTapUp, and a release within 500 ms of the press also fires onPrevClick or
 * onNextClick depending on horizontal position. downTime links the two events, and each callback
 * only writes a verbose log until it is replaced.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

import com.evsatro.evsatro.tool.screenWidth
import com.evsatro.evsatro.tool.logVerbose

class FlashbacksTouchLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var onTapDown: () -> Unit = { logVerbose("FlashbacksTouchLayout", "onTapDown") }
    var onTapUp: () -> Unit = { logVerbose("FlashbacksTouchLayout", "onTapUp") }
    var onPrevClick: () -> Unit = { logVerbose("FlashbacksTouchLayout", "onPrevClick") }
    var onNextClick: () -> Unit = { logVerbose("FlashbacksTouchLayout", "onNextClick") }

    /**
     * Set on each ACTION_DOWN and read on ACTION_UP to time the tap.
     */
    var downTime: Long = System.currentTimeMillis()
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                downTime = System.currentTimeMillis()
                onTapDown()
            }
            // A cancelled gesture ends the press without navigating.
            MotionEvent.ACTION_CANCEL -> onTapUp()
            MotionEvent.ACTION_UP -> {
                // A short tap on the left quarter of the screen goes back, elsewhere forward
                if (System.currentTimeMillis() - downTime < 500) {
                    // With screenWidth 1080, an x below 270 goes to the previous item and any
                    // other x goes to the next.
                    if (event.x < screenWidth / 4) onPrevClick() else onNextClick()
                }
                onTapUp()
            }
            else -> {}
        }
        // Consuming every event keeps the down, up and cancel events of a gesture coming to this
        // view.
        return true
    }
}
