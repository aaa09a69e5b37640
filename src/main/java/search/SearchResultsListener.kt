package search

import com.evsatro.evsatro.ui.photos.search.SearchResultsView
import loading.LoadingController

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
        view.loadingContainer?.removeAllViews()
    }
}
