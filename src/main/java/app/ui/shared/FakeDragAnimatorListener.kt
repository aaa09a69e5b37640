package app.ui.shared

import android.animation.Animator
import android.os.SystemClock
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import androidx.viewpager2.widget.ViewPager2

internal class FakeDragAnimatorListener(
    private val pager: ViewPager2
): Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        val dragger = pager.D
        val scrollEventAdapter = dragger.b
        if (!scrollEventAdapter.m) {
            return  // early return if fakeDragging false
        }

        if (scrollEventAdapter.f != ViewPager2.SCROLL_STATE_DRAGGING || scrollEventAdapter.m) {
            scrollEventAdapter.m = false
            scrollEventAdapter.g()
            // The position is reported before the idle state, and only when it differs from h.
            if (scrollEventAdapter.g.c == 0) {
                val newPosition = scrollEventAdapter.g.a
                if (newPosition != scrollEventAdapter.h) {
                    scrollEventAdapter.c(newPosition)
                }
                scrollEventAdapter.d(ViewPager2.SCROLL_STATE_IDLE)
                scrollEventAdapter.e()
            } else {
                scrollEventAdapter.d(ViewPager2.SCROLL_STATE_SETTLING)
            }
        }

        // Units of 1000 give pixels per second, capped at the maximum fling velocity read when the
        // tracker was created.
        dragger.d!!.computeCurrentVelocity(1000, dragger.e.toFloat())
        val xVelocity = dragger.d!!.xVelocity.toInt()
        val yVelocity = dragger.d!!.yVelocity.toInt()

        if (!dragger.c.G(xVelocity, yVelocity)) {
            val viewPager = dragger.a
            viewPager.A.c(viewPager.w)?.also {
                val outRect = viewPager.A.b(viewPager.w, it)
                val snapDistanceX = outRect[0]
                val snapDistanceY = outRect[1]
                // Nothing is scrolled when both distances are zero.
                if (snapDistanceX != 0 || snapDistanceY != 0) {
                    viewPager.z.f0(snapDistanceX, snapDistanceY, false)
                }
            }
        }
    }

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {
        val dragger = pager.D
        val scrollEventAdapter = dragger.b
        if (scrollEventAdapter.f == ViewPager2.SCROLL_STATE_DRAGGING) {
            // cannot fake drag when a real drag is in progress
            return
        }

        dragger.g = 0
        dragger.f = 0F
        dragger.h = SystemClock.uptimeMillis()
        // The tracker is obtained once and reused. Later runs only clear it, and the velocity cap
        // is read only on creation.
        if (dragger.d == null) {
            dragger.d = VelocityTracker.obtain()
            dragger.e = ViewConfiguration.get(dragger.a.context).scaledMaximumFlingVelocity
        } else {
            dragger.d!!.clear()
        }

        // adapter state: fake drag in progress
        scrollEventAdapter.e = 4
        scrollEventAdapter.f(true)
        // This runs after f(true), so it sees the state that call left.
        if (scrollEventAdapter.f != ViewPager2.SCROLL_STATE_IDLE) {
            dragger.c.k0()
        }

        // Down time and event time are both the start time, and the event is at (0,0).
        val downEvent = MotionEvent.obtain(
            dragger.h,
            dragger.h,
            MotionEvent.ACTION_DOWN,
            0F,
            0F,
            0
        )
        dragger.d!!.addMovement(downEvent)
        // The event comes from a pool, so it is recycled once the tracker has recorded it.
        downEvent.recycle()
    }
}
