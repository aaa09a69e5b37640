/*
 * Drives a bottom bar's vertical translation from nested vertical scrolls and snaps it fully shown
 * or hidden when the scroll ends. It also moves a ToastsLayout sibling to sit above the bar or at
 * the bottom. A drag moves the bar directly, and a stop starts slideBar's shared animator. Every
 * offset change is stored in offset and passed to registered listeners.
 */
package com.evsatro.evsatro.ui

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import app.callbacks.BottomNavigationAnimator
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.view.ToastsLayout
import java.util.Collections
import kotlin.math.max
import kotlin.math.min

class BottomNavigationBehavior<V : View>(context: Context, attrs: AttributeSet) :
    CoordinatorLayout.Behavior<V>(context, attrs) {

    var scrollAxes = 0
    var animator: ValueAnimator? = null
    var visible = true
    var offset = 0f
    var enabled = true

    /**
     * Synchronized set, so adding the same lambda instance twice registers it only once.
     */
    private val offsetChangeListeners: MutableSet<(Float) -> Unit> by lazy {
        Collections.synchronizedSet(mutableSetOf())
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: V, dependency: View): Boolean {
        // Always returns false, so the layout params of the toasts are re-set each time
        // CoordinatorLayout asks, without creating a dependency.
        if (dependency !is ToastsLayout || dependency.layoutParams !is CoordinatorLayout.LayoutParams)
            return false
        // Anchor the toasts above the bar while it is shown, otherwise pin them to the bottom
        (dependency.layoutParams as CoordinatorLayout.LayoutParams).run {
            if (child.isVisible()) {
                setAnchorId(child.id)
                anchorGravity = Gravity.TOP
                gravity = Gravity.TOP
            } else {
                anchorId = View.NO_ID
                anchorGravity = Gravity.NO_GRAVITY
                gravity = Gravity.BOTTOM
            }
            dependency.layoutParams = this
        }
        return false
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        // Only a purely vertical scroll is accepted; cancelling the animator lets the finger take
        // over from a running snap.
        if (axes != ViewCompat.SCROLL_AXIS_VERTICAL) return false
        scrollAxes = type
        this.animator?.cancel()
        return true
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        val prevTy = child.translationY
        // Clamped to [0, height]: for height 56, translation 50 and dy 20, the result is 56 (fully
        // hidden). consumed is left untouched, so the scrolling content still gets the whole dy.
        val newTy = max(0f, min(child.height.toFloat(), child.translationY + dy))
        // Listeners hear only real changes, not repeated drags at a limit.
        if (newTy != prevTy) {
            child.translationY = newTy
            notifyOffsetChanged(newTy)
        }
    }

    override fun onStopNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        type: Int
    ) {
        if (!enabled) return
        // Parsed as (visible and scrollAxes NONE) or non-touch, so a fling's end always snaps.
        if (child.isVisible() && this.scrollAxes == ViewCompat.SCROLL_AXIS_NONE ||
            type == ViewCompat.TYPE_NON_TOUCH
        ) {
            // Half-height threshold: with height 56, translation 28 hides the bar and 27 shows it.
            if (child.translationY >= child.height * 0.5f) {
                slideBar(this, child, false)
            } else {
                slideBar(this, child, true)
            }
        }
    }

    fun addOffsetChangeListener(listener: (Float) -> Unit) {
        offsetChangeListeners.add(listener)
    }

    fun removeOffsetChangeListener(listener: (Float) -> Unit) {
        offsetChangeListeners.remove(listener)
    }

    fun notifyOffsetChanged(offset: Float) {
        this.offset = offset
        // Called on whichever thread changes the offset; listeners run inline in set order.
        offsetChangeListeners.forEach { listener ->
            listener(offset)
        }
    }

    companion object {
        @JvmStatic
        fun slideBar(behavior: BottomNavigationBehavior<*>, child: View?, value: Boolean) {
            // A null child does nothing, and the animator and visible stay unchanged.
            child?.also { view ->
                if (behavior.animator == null) {
                    // Created once per behavior, and the update listener is attached only at
                    // creation, so it stays bound to the first view passed in.
                    behavior.animator = ValueAnimator().apply {
                        interpolator = DecelerateInterpolator()
                        duration = 150L
                    }
                    behavior.animator?.addUpdateListener(BottomNavigationAnimator(view, behavior))
                } else {
                    behavior.animator?.cancel()
                }
                // Animates from the current translation to 0 (show) or the full height (hide).
                behavior.animator?.setFloatValues(
                    view.translationY,
                    if (value) 0f else view.height.toFloat()
                )
                // Clears only Animator listeners; the update listener added above remains.
                behavior.animator?.removeAllListeners()
                behavior.animator?.start()
                // Set when the animation starts, not when it finishes.
                behavior.visible = value
            }
        }
    }
}
