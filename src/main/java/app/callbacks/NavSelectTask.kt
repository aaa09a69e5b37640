/*
 * Selects a bottom navigation item on NavActivity when run, then stores position and args on the
 * activity's view model.
 */
package app.callbacks

import android.os.Bundle
import com.evsatro.evsatro.ui.NavActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.telkomsigma.mobilecloudbisnis.R

class NavSelectTask(val activity:NavActivity, val itemId: Int, val position: Int, val args: Bundle?) : Runnable {
        override fun run() {
            // If the bottom navigation view is not found, the selection is skipped, but both
            // view-model fields are still written.
            activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view)?.selectedItemId = itemId
            activity.viewModel.pendingRequestCount = position
            activity.viewModel.savedState = args
        }
    }
