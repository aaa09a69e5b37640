package fastscroll

import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import loading.LoadingController

/**
 * Fast-scroll thumb of a RecyclerView: drawn at the right edge over the list, dragged to jump
 * through it. bottomOffset keeps the thumb's track clear of the bottom navigation.
 */
class FastScroller(private val recyclerView: RecyclerView) : RecyclerView.ItemDecoration() {

    /** Adapters that name the section at the top of the list (shown while dragging). */
    interface SectionTitleProvider {
        fun getHeaderText(): String
    }

    private val density = recyclerView.resources.displayMetrics.density
    private val thumbWidth = 6 * density
    private val thumbHeight = 48 * density
    private val touchWidth = 24 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99888888.toInt() }

    var bottomOffset = 0f
        set(value) {
            field = value
            recyclerView.invalidate()
        }
    var isDragging = false
        private set
    private var hidden = false

    /** Told when a thumb drag starts and ends: the list jumps through pages that may still load. */
    var dragListener: LoadingController.SearchResultsViewListener? = null

    /** Height of the thumb's track: the list height less the bottom offset. */
    val actualViewHeight: Float
        get() = recyclerView.height - bottomOffset

    init {
        recyclerView.addItemDecoration(this)
    }

    fun hide() {
        hidden = true
        recyclerView.invalidate()
    }

    fun refresh() {
        hidden = false
        recyclerView.invalidate()
    }

    private fun scrollFraction(): Float {
        val range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
        return if (range <= 0) 0f else recyclerView.computeVerticalScrollOffset().toFloat() / range
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (hidden || recyclerView.computeVerticalScrollRange() <= recyclerView.height) return
        val top = scrollFraction() * (actualViewHeight - thumbHeight)
        val right = parent.width.toFloat()
        c.drawRoundRect(right - thumbWidth, top, right, top + thumbHeight, thumbWidth / 2, thumbWidth / 2, paint)
    }

    /** True when the touch is taken by the thumb; a drag scrolls the list to the same fraction. */
    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (hidden || event.x < recyclerView.width - touchWidth) return false
                isDragging = true
                dragListener?.onLoadingStarted()
            }
            MotionEvent.ACTION_MOVE -> if (!isDragging) return false
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!isDragging) return false
                isDragging = false
                dragListener?.onLoadingFinished()
                return true
            }
            else -> return isDragging
        }
        val fraction = (event.y / actualViewHeight).coerceIn(0f, 1f)
        val count = recyclerView.adapter?.itemCount ?: 0
        if (count > 0) recyclerView.scrollToPosition(((count - 1) * fraction).toInt())
        recyclerView.invalidate()
        return true
    }
}
