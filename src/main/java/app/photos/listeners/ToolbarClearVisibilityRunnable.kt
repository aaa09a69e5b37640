/*
 * Runnable that sets whether the toolbar clear button is shown, based on the current pager page,
 * the query text and the search tab state held in rootVM.
 */
package app.photos.listeners

import com.evsatro.evsatro.ui.photos.PhotosHomeFragment
import com.evsatro.evsatro.ui.photos.SearchTabState
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.LockableViewPager
import com.telkomsigma.mobilecloudbisnis.R

class ToolbarClearVisibilityRunnable(
    val fragment: PhotosHomeFragment,
    val query: String
) : Runnable {

    override fun run() {
        // A missing view or pager gives null here, which counts as not being on the first page, so
        // the button is hidden.
        val onFirstPage = (fragment.view?.findViewById<android.view.View>(R.id.pager) as LockableViewPager?)?.currentItem == 0
        // Example: on page 0 with an empty query, flow SEARCH_RESULTS and state
        // SUGGESTIONS_EDITABLE, the condition is true. On page 1 it is always false.
        setVisibleOrGone(
            fragment.toolbarClearBtn,
            onFirstPage &&
                    (query.isNotEmpty() ||
                            (fragment.rootVM.searchTabFlow.value == SearchTabState.SEARCH_RESULTS &&
                                    fragment.rootVM.searchTabState == SearchTabState.SUGGESTIONS_EDITABLE))
        )
    }
}
