/*
 * Runs on every destination change in NavActivity. It ends action mode on the current primary
 * fragment and saves the previous and current tab indexes in Prefs. Only when the tab index
 * changes does it log a view event, or open photos for the photos tab. It then clears app-wide
 * selections for tabs that are no longer shown.
 */
package app.callbacks

import com.evsatro.evsatro.analytics.AnalyticsTracker
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.BaseNavFragment
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R

class NavActivityDestinationListener(val activity: NavActivity) :
    NavController.OnDestinationChangedListener {

    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: android.os.Bundle?) {
        val fragment = getCurrentPrimaryFragment(
            activity.supportFragmentManager
        ) as? BaseNavFragment
        // The safe cast skips this when the primary fragment is missing or is not a
        // BaseNavFragment.
        fragment?.setActionMode(false)
        val fragmentIndex = NavActivity.tabIndexForFragment(destination.id)
        val prevTab = Prefs.getLastOpenedFragment()

        // prev_opened_fragment is rewritten on every change, even within the same tab; for
        // example, moving inside tab 2 stores 2 as the previous tab.
        Prefs.preferences.edit().putInt("prev_opened_fragment", prevTab).apply()

        // Destinations missing from the when below still store their tab index; the photos tab
        // calls openPhotos instead of logging an event.
        if (Prefs.getLastOpenedFragment() != fragmentIndex) {
            when (destination.id) {
                R.id.fragment_cleaning -> AnalyticsTracker.logEvent(null, "cleaning_view")
                R.id.fragment_contacts -> AnalyticsTracker.logEvent(null, "contacts_view")
                R.id.fragment_files -> AnalyticsTracker.logEvent(null, "files_view")
                R.id.fragment_more -> AnalyticsTracker.logEvent(null, "more_view")
                R.id.fragment_photos -> activity.openPhotos()
            }
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            Prefs.preferences.edit().putInt("last_opened_fragment", fragmentIndex).apply()
        }

        // Selections only live while their tab is shown
        if (destination.id != R.id.fragment_files) App.selectedFileItems.clear()
        if (destination.id != R.id.fragment_photos) App.selectedPhotoItems.clear()
    }

}
