/*
 * Draws a pinned section header over the top of a RecyclerView. On each draw pass it finds the
 * header for the first visible child, then inflates a fresh header view and binds it through
 * HeaderListener. It measures that view to the list width and draws it at the top. When the next
 * header row touches its bottom edge, it draws it shifted up so the incoming header pushes it out.
 */
package app.timeline

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup.getChildMeasureSpec
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.timeline.TimelineAdapter
import com.telkomsigma.mobilecloudbisnis.R

class StickyHeaderDecoration(headerListener: TimelineAdapter) : RecyclerView.ItemDecoration() {
    /**
     * Supplies header positions and binding; the TimelineAdapter argument is stored through this
     * interface.
     */
    val headerListener: HeaderListener
    /**
     * Measured height of the header from the latest draw pass; childInContact reads it.
     */
    var headerHeight = 0
    var headerPosition = 0

    init {
        this.headerListener = headerListener
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Returns without drawing when the list has no children or the top child has no adapter
        // position.
        val topChild: View = parent.getChildAt(0) ?: return

        val topChildPosition: Int = parent.getChildAdapterPosition(topChild)
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return
        }

        headerPosition = headerListener.getHeaderPositionForItem(topChildPosition)

        headerListener.clearHeaderCache()

        val headerView = LayoutInflater.from(parent.context).inflate(R.layout
            .timeline_header, parent, false)

        headerListener.bindHeader(headerView, headerPosition)

        val widthSpec = MeasureSpec.makeMeasureSpec(parent.width, MeasureSpec.EXACTLY)
        // The height spec is unspecified so the header takes its own layout height, while the
        // width follows the list.
        val heightSpec = MeasureSpec.makeMeasureSpec(parent.height, MeasureSpec.UNSPECIFIED)

        val childWidth: Int = getChildMeasureSpec(widthSpec, parent.paddingLeft + parent
            .paddingRight, headerView.layoutParams.width)
        val childHeight: Int = getChildMeasureSpec(heightSpec, parent.paddingTop + parent
            .paddingBottom, headerView.layoutParams.height)

        headerView.measure(childWidth, childHeight)

        headerHeight = headerView.measuredHeight

        headerView.layout(0, 0, headerView.measuredWidth, +headerHeight)

        val bounds: Int = headerView.bottom
        val childInContact: View? = childInContact(parent, bounds)

        if (childInContact != null && headerListener.isHeaderPosition(parent.getChildAdapterPosition(childInContact))
        ) {
            c.save()
            // Moves the header up so its bottom meets the next header's top. For example, a header
            // 60 high with the next header's top at 40 is drawn at -20.
            c.translate(0F, childInContact.top.toFloat() - headerView.height.toFloat())
            headerView.draw(c)
            c.restore()
            return
        }
        c.save()
        c.translate(0.toFloat(), 0.toFloat())
        headerView.draw(c)
        c.restore()
    }


    private fun childInContact(parent: RecyclerView, bounds: Int): View? {
        var child: View? = null
        for (i in 0 until parent.childCount) {
            child = parent.getChildAt(i)
            var offset = 0
            if (headerPosition != i && headerListener.isHeaderPosition(parent.getChildAdapterPosition(child))) {
                // if current view is header, and not current header view
                offset = headerHeight - child.height
            }
            // if current child contains current screen bounds
            val aboveScreenCentral: Int = if (child.top > 0) child.bottom + offset else child
                .bottom
            // A child is in contact when it straddles the header's bottom edge: its top is at or
            // above that edge and its bottom, plus any offset, lies below it.
            if (aboveScreenCentral > bounds && child.top <= bounds) {
                return child
            }
        }

        return null
    }


    interface HeaderListener {
        fun getHeaderPositionForItem(itemPosition: Int): Int
        fun bindHeader(headerView: View?, headerPosition: Int)
        fun isHeaderPosition(position: Int): Boolean
        fun clearHeaderCache()
        fun onHeaderClick(position: Int)
    }
}
