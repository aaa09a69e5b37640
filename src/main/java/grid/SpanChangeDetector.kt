package grid

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

/**
 * Column count of a photo grid from the width of its list: one column per CELL_WIDTH_DP, at
 * least MIN_SPAN_COUNT. When the list's width changes (rotation, resize) and the count with it,
 * onSpanCountChanged gets the new count, while enabled.
 */
class SpanChangeDetector(
    private val context: Context,
    private val recyclerView: RecyclerView,
    private val onSpanCountChanged: (Int) -> Unit,
) {
    companion object {
        const val CELL_WIDTH_DP = 90
        const val MIN_SPAN_COUNT = 3
    }

    var enabled = true
    private var lastSpanCount = 0

    private val layoutListener = View.OnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
        if (enabled && right - left != oldRight - oldLeft) {
            val count = calculateSpanCount()
            if (count != lastSpanCount) {
                lastSpanCount = count
                onSpanCountChanged(count)
            }
        }
    }

    init {
        recyclerView.addOnLayoutChangeListener(layoutListener)
    }

    /** Takes the current count as the one to compare later widths with. */
    fun start() {
        lastSpanCount = calculateSpanCount()
    }

    fun stop() {
        recyclerView.removeOnLayoutChangeListener(layoutListener)
    }

    val spanCount: Int
        get() = calculateSpanCount()

    /** Before the list is laid out, the screen width stands for its width. */
    fun calculateSpanCount(): Int {
        val metrics = context.resources.displayMetrics
        val width = recyclerView.width.takeIf { it > 0 } ?: metrics.widthPixels
        return max(MIN_SPAN_COUNT, (width / metrics.density / CELL_WIDTH_DP).toInt())
    }
}
