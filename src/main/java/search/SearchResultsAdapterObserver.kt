/*
 * Keeps the search results view in step with its adapter. A full change only redraws the
 * recycler's item decorations. Inserts, removals and range changes make the view refresh its
 * state, and a range change first widens into a full data-set change.
 */
package search

import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.search.SearchResultsView

class SearchResultsAdapterObserver(val view: SearchResultsView) : RecyclerView.AdapterDataObserver() {

    override fun onChanged() {
        view.timelineRecycler?.invalidateItemDecorations()
    }

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        view.refreshState()
    }

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
        view.refreshState()
    }

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
        val adapter = view.timelineAdapter
        if (adapter != null) adapter.notifyDataSetChanged()

        view.refreshState()
    }
}
