/*
 * Draws a row of dot views for a ViewPager2 whose first and last pages are wrap-around copies, so
 * an adapter with n items gets n-2 dots. Sizes, margin, drawables and animators come from XML
 * attributes, with resource defaults where they are missing. setViewPager rebuilds the dots, then
 * registers an IndicatorPageChangeListener and an IndicatorRecyclerObserver that read back through
 * lastPosition, the public animators and the companion helpers. The adapterCount and currentItem
 * getters throw if no pager or adapter is set, so the pager must carry an adapter before anything
 * reads them.
 */
package com.evsatro.evsatro.ui.utils

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Interpolator
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.viewpager2.widget.ViewPager2
import com.telkomsigma.mobilecloudbisnis.R
import kotlin.math.abs
import app.ui.shared.IndicatorPageChangeListener
import app.ui.shared.IndicatorRecyclerObserver

class InfinitePageIndicator(context: Context, attrs: AttributeSet) :
    LinearLayoutCompat(context, attrs) {
    /**
     * A value of -1 marks the size as not set, and init replaces it with a resource dimension
     * after the attributes are read.
     */
    private var indicatorMargin = -1
    private var indicatorWidth = -1
    private var indicatorHeight = -1
    private var animatorRes = R.anim.scale_with_alpha
    /**
     * A value of 0 means there is no reverse resource, so createAnimator plays animatorRes
     * backwards.
     */
    private var reverseAnimatorRes = 0
    var selectedDrawable = R.drawable.page_indicator
    var unselectedDrawable = R.drawable.page_indicator
    /**
     * The JVM setter is renamed because the default setViewPager(ViewPager2?) would clash with the
     * setViewPager function below.
     */
    @set:JvmName("assignViewPager")
    var viewPager: ViewPager2? = null
    val defaultAnimator: Animator
    private val selectedAnimator: Animator
    val idleAnimator: Animator
    private val unselectedAnimator: Animator
    var lastPosition = -1
    private val pageChangeCallback = IndicatorPageChangeListener(this)
    private val dataObserver = IndicatorRecyclerObserver(this)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.InfinitePageIndicator)
        indicatorWidth = typedArray.getDimensionPixelSize(
            R.styleable.InfinitePageIndicator_iv_width,
            -1
        )
        indicatorHeight = typedArray.getDimensionPixelSize(
            R.styleable.InfinitePageIndicator_iv_height,
            -1
        )
        indicatorMargin = typedArray.getDimensionPixelSize(
            R.styleable.InfinitePageIndicator_iv_margin,
            -1
        )

        animatorRes = typedArray.getResourceId(
            R.styleable.InfinitePageIndicator_iv_animator,
            R.anim.scale_with_alpha
        )
        reverseAnimatorRes = typedArray.getResourceId(
            R.styleable.InfinitePageIndicator_iv_animator_reverse,
            0
        )
        selectedDrawable = typedArray.getResourceId(
            R.styleable.InfinitePageIndicator_iv_drawable, R.drawable.page_indicator
        )
        unselectedDrawable = typedArray.getResourceId(
            R.styleable.InfinitePageIndicator_iv_drawable_unselected, selectedDrawable
        )
        typedArray.recycle()

        // Only sizes left at -1 fall back to the onboarding dimensions, so an explicit 0 from XML
        // is kept.
        if (indicatorWidth < 0) {
            indicatorWidth =
                resources.getDimensionPixelSize(R.dimen.onboarding_page_indicator_size)
        }
        if (indicatorHeight < 0) {
            indicatorHeight =
                resources.getDimensionPixelSize(R.dimen.onboarding_page_indicator_size)
        }
        if (indicatorMargin < 0) {
            indicatorMargin =
                resources.getDimensionPixelSize(R.dimen.onboarding_page_indicator_margin)
        }
        // A resource id of 0 means no resource, so the default animator is used.
        if (animatorRes == 0) {
            animatorRes = R.anim.scale_with_alpha
        }
        defaultAnimator = AnimatorInflater.loadAnimator(context, animatorRes)
        // Each inflation gives a separate instance because one Animator drives one target at a
        // time. The zero-duration copies are used while building dots, so a dot jumps straight to
        // its end state.
        selectedAnimator = AnimatorInflater.loadAnimator(context, animatorRes)
        selectedAnimator.duration = 0
        // idleAnimator runs the forward animation backwards, or uses the reverse resource when one
        // is set.
        idleAnimator = createAnimator(context)
        unselectedAnimator = createAnimator(context)
        unselectedAnimator.duration = 0
        if (selectedDrawable == 0) {
            selectedDrawable = R.drawable.page_indicator
        }
        // If no unselected drawable is given, both states share one drawable and only the
        // animation tells them apart.
        if (unselectedDrawable == 0) {
            unselectedDrawable = selectedDrawable
        }
    }

    /**
     * Both getters throw NullPointerException when there is no pager or adapter.
     */
    private val adapterCount: Int
        get() {
            return viewPager!!.adapter!!.itemCount
        }

    private val currentItem: Int
        get() {
            return viewPager!!.currentItem
        }

    fun addIndicator(@DrawableRes backgroundDrawableId: Int, animator: Animator) {
        // A shared animator may still be running on the previous dot, and end() applies its final
        // values there before it is retargeted.
        if (animator.isRunning) {
            animator.end()
            animator.cancel()
        }
        val indicator = View(context)
        indicator.setBackgroundResource(backgroundDrawableId)
        addView(indicator, indicatorWidth, indicatorHeight)
        // addView with a width and height creates default LinearLayoutCompat params, so this cast
        // holds.
        val params = indicator.layoutParams as LinearLayoutCompat.LayoutParams
        params.leftMargin = indicatorMargin
        params.rightMargin = indicatorMargin
        indicator.layoutParams = params
        animator.setTarget(indicator)
        animator.start()
    }

    fun createAnimator(context: Context): Animator {
        val animator: Animator
        // Without a reverse resource, ReversedInterpolator maps progress p to 1-p, so the forward
        // animation plays from its end back to its start.
        if (reverseAnimatorRes == 0) {
            animator = AnimatorInflater.loadAnimator(context, animatorRes)
            animator.interpolator = ReversedInterpolator()
        } else {
            animator = AnimatorInflater.loadAnimator(context, reverseAnimatorRes)
        }
        return animator
    }

    fun setViewPager(viewPager: ViewPager2) {
        this.viewPager = viewPager
        if (viewPager.adapter != null) {
            // Removing the existing dots first makes repeated calls rebuild the row instead of
            // appending to it.
            removeAllViews()
            val itemCount = adapterCount
            if (itemCount > 0) {
                val currentItem = currentItem
                // Dots cover only positions 1 to n-2 and skip the two copy pages, so 5 items give
                // dots for positions 1, 2 and 3. With fewer than 3 items the range is empty and no
                // dots appear.
                for (i in 1..itemCount - 2) {
                    val isSelected = currentItem == i
                    addIndicator(
                        if (isSelected) selectedDrawable
                        else unselectedDrawable,
                        if (isSelected) selectedAnimator
                        else unselectedAnimator
                    )
                }
            }

            viewPager.let {
                // Unregistering first stops the page callback from being registered twice when
                // setViewPager is called again.
                it.unregisterOnPageChangeCallback(pageChangeCallback)
                it.registerOnPageChangeCallback(pageChangeCallback)
                it.adapter!!.registerAdapterDataObserver(dataObserver)
                // Calling onPageSelected at once syncs the dots with the current page without
                // waiting for a swipe.
                pageChangeCallback.onPageSelected(viewPager.currentItem)
            }
        }
    }

    companion object {
        // The first and last pages are wrap-around copies; maps a pager position to its indicator index
        @JvmStatic
        fun previousIndexOf(indicator: InfinitePageIndicator, position: Int): Int {
            // With 5 items, position 0 maps to index 2 (the last real dot), position 4 maps to
            // index 0, and position 2 maps to index 1.
            return when(position) {
                0 -> indicator.adapterCount-3
                indicator.adapterCount-1 -> 0
                else -> position-1
            }
        }

        @JvmStatic
        fun adapterCountOf(indicator: InfinitePageIndicator): Int = indicator.adapterCount
    }

    inner class ReversedInterpolator : Interpolator {
        override fun getInterpolation(value: Float): Float {
            // For progress in 0..1 this yields 1-progress, and abs keeps the result from going
            // negative when progress overshoots 1.
            return abs(1.0f - value)
        }
    }
}
