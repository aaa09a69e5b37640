/*
 * When a touch begins, switches the search tab to editable suggestions and hides the bottom
 * navigation. It returns false, so the view still handles the touch itself.
 */
package search

import android.view.MotionEvent
import android.view.View
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.photos.SearchTabState
import com.evsatro.evsatro.ui.photos.search.SearchFragment

class SearchTouchListener(
    val fragment: SearchFragment
): View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            fragment.rootVM.setSearchTabState(SearchTabState.SUGGESTIONS_EDITABLE)
            BaseFragment.setBottomNavVisible(fragment, false)
        }
        return false
    }
}
