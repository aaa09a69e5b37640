/*
 * Drives the PDF page counter from RecyclerView scrolling. onScrolled records the first visible
 * item in the activity's scrollPosition and refreshes the counter text. onScrollStateChanged shows
 * the counter during a drag and hides it when scrolling goes idle. Both callbacks read and write
 * PdfActivity state, so the listener needs an activity that has a page_counter view and an
 * adapter.
 */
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
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        activity.apply {
            with(newState) {
                if (this == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Positions are zero-based, so a first visible item of 0 is shown as page 1 of
                    // itemCount.
                    findViewById<AppCompatTextView>(R.id.page_counter).text = getString(
                        R.string.pdf_page_counter,
                        scrollPosition + 1,
                        adapter.itemCount
                    )
                    findViewById<AppCompatTextView>(R.id.page_counter).setVisibleOrGone(scrollPosition >= 0)
                } else if (this == RecyclerView.SCROLL_STATE_IDLE) {
                    findViewById<AppCompatTextView>(R.id.page_counter).setVisibleOrGone(false)
                }
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        activity.apply {
            val layoutManager = findViewById<ZoomableRecyclerView>(R.id.zoom_rv).layoutManager as LinearLayoutManager
            val position = layoutManager.findFirstVisibleItemPosition()
            // Skips NO_POSITION, which occurs when nothing is laid out, and skips an unchanged
            // position, so the text is rebuilt only when the top page changes.
            if (position != scrollPosition && position != RecyclerView.NO_POSITION) {
                scrollPosition = position
                findViewById<AppCompatTextView>(R.id.page_counter).text = getString(
                    R.string.pdf_page_counter,
                    scrollPosition + 1,
                    adapter.itemCount
                )
            }
        }
    }
}
