/*
 * Routes a search event. An empty query opens the import screen under the more tab, while any
 * other query is stored in the view model and opens the files home screen. Each branch checks the
 * session first, then navigates inside the target tab if it was the last one opened, or otherwise
 * switches to it.
 */
package com.evsatro.evsatro.ui

import com.evsatro.evsatro.ui.utils.ensureSessionOrRedirect
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.shared.ConsumableEvent

fun handleSearchQuery(activity: NavActivity, event: ConsumableEvent<String>) {
    // This block runs only when getContentIfNotHandled returns a non-null query.
    event.getContentIfNotHandled()?.let { query ->
        if (query.isEmpty()) {
            // If ensureSessionOrRedirect returns false, no navigation happens.
            if (!activity.ensureSessionOrRedirect()) return
            if (Prefs.getLastOpenedFragment() == NavActivity.tabIndexForFragment(R.id.fragment_more)) {
                activity.navigateToNestedDest(R.id.action_to_more_import)
            } else {
                activity.selectTab(
                    tabId = R.id.fragment_more,
                    dstId = R.id.action_to_more_import,
                    args = null,
                )
            }
        } else {
            // The query is stored before the session check, so it stays set even when that check
            // fails and the function returns.
            activity.viewModel.searchQuery.value = query
            if (!activity.ensureSessionOrRedirect()) return
            if (Prefs.getLastOpenedFragment() == NavActivity.tabIndexForFragment(R.id.fragment_files)) {
                activity.navigateToNestedDest(R.id.action_to_files_home, R.id.fragment_files_home)
            } else {
                activity.selectTab(
                    tabId = R.id.fragment_files,
                    dstId = R.id.action_to_files_home,
                    args = null,
                )
            }
        }
    }
}
