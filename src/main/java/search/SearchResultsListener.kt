package search

import com.evsatro.evsatro.ui.photos.search.SearchResultsView
import loading.LoadingController

/** Disables the timeline and shows the update indicator while a fast-scroll drag runs. */
class SearchResultsListener(val view: SearchResultsView): LoadingController.SearchResultsViewListener {

    /**
     * The list stays disabled from onLoadingStarted until onLoadingFinished. recyclerView must be
     * non-null in both.
     */
    override fun onLoadingStarted() {
        view.isLoading = true
        view.recyclerView!!.isEnabled = false
        SearchResultsView.showLoading(view)
    }

    override fun onLoadingFinished() {
        view.isLoading = false
        view.recyclerView!!.isEnabled = true
        SearchResultsView.hideLoading(view)
    }
}
