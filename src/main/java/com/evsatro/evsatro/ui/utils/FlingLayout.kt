/*
 * Lets the user drag a single child view by passing all touches to a ViewDragHelper whose callback
 * is a FlingDismissCallback built with this layout. Touches are intercepted and then processed
 * through the helper, and computeScroll keeps a settle animation moving one frame at a time.
 * onLayout records the child's laid-out position in childLeft and childTop, which stay null until
 * the first layout that has a child. The listener and flag fields are public state for the
 * callback and callers to read or set.
 */
package com.evsatro.evsatro.ui.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.shared.FlingDismissCallback

class FlingLayout(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs, 0) {

    val MAX_VELOCITY = 3000

    val dragHelper: ViewDragHelper
    var needToInvokeDismissListener = false
    var dismissListener: (() -> Unit)? = null
    var flingChangeListener: ((top: Int, left: Int, alphaFactor: Float) -> Unit)? = null

    var childLeft: Int? = null
    var childTop: Int? = null

    var dragEnabled: Boolean = true
    var dismissEnabled: Boolean = true

    init {
        val callback = FlingDismissCallback(this)
        // Sensitivity 1f keeps the helper's normal touch slop.
        dragHelper = ViewDragHelper.create(this, 1f, callback)

        // Without XML attributes both flags keep their default of true.
        attrs?.let {
            val typedArray =
                context.obtainStyledAttributes(
                    attrs,
                    R.styleable.FlingLayout,
                    0,
                    0
                )
            typedArray.run {
                try {
                    dragEnabled = getBoolean(
                        R.styleable.FlingLayout_is_drag_enabled,
                        true
                    )
                    dismissEnabled = getBoolean(
                        R.styleable.FlingLayout_is_dismiss_enabled,
                        true
                    )
                } finally {
                    // Recycling in finally returns the TypedArray even if a read throws.
                    recycle()
                }
            }
        }
    }

    override fun computeScroll() {
        super.computeScroll()
        // continueSettling(true) advances a running settle animation, and while it reports more to
        // do, another frame is posted so computeScroll runs again.
        if (dragHelper?.continueSettling(true) == true) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return dragHelper?.shouldInterceptTouchEvent(ev) ?: false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // An empty layout is allowed, but a second child throws on the next layout.
        if (childCount == 0) return

        if (childCount > 1) {
            throw IllegalStateException("Child must be single: current child count = $childCount")
        }

        getChildAt(0)?.let { child ->
            childLeft = child.left
            childTop = child.top
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper?.processTouchEvent(event)
        // Always returning true claims the whole gesture, so the moves and the release after
        // ACTION_DOWN keep arriving here.
        return true
    }
}
