package ui.pdf

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.files.open.pdf.PdfActivity
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.ZoomableRecyclerView
import com.telkomsigma.mobilecloudbisnis.R

class PdfScrollListener(
    val activity: PdfActivity
) : RecyclerView.q() {
    /**
     * Dragging shows the counter, but only once a page position is known. Idle hides it. Settling
     * leaves it as it is.
     */
    override fun a(newState: Int, recyclerView: RecyclerView) {
        activity.apply {
            with(newState) {
                if (this == RecyclerView.SCROLL_STATE_DRAGGING) {
                    (findCachedViewById(R.id.page_counter) as AppCompatTextView).text = getString(
                        R.string.pdf_page_counter,
                        scrollPosition + 1,
                        adapter.i()
                    )
                    (findCachedViewById(R.id.page_counter) as AppCompatTextView).setVisibleOrGone(scrollPosition >= 0)
                } else if (this == RecyclerView.SCROLL_STATE_IDLE) {
                    (findCachedViewById(R.id.page_counter) as AppCompatTextView).setVisibleOrGone(false)
                }
            }
        }
    }

    override fun b(recyclerView: RecyclerView, dx: Int, dy: Int) {
        activity.apply {
            val layoutManager = (findCachedViewById(R.id.zoom_rv) as ZoomableRecyclerView).layoutManager as LinearLayoutManager
            val position = layoutManager.N0()
            // Rewrites the text only when the page changes. NO_POSITION (-1) is skipped, so the
            // counter never shows page 0.
            if (position != scrollPosition && position != RecyclerView.NO_POSITION) {
                scrollPosition = position
                (findCachedViewById(R.id.page_counter) as AppCompatTextView).text = getString(
                    R.string.pdf_page_counter,
                    scrollPosition + 1,
                    adapter.i()
                )
            }
        }
    }
}
