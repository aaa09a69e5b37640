/*
 * Opens the app store for the held activity on any click, ignoring the clicked view.
 */
package app.ui.shared

import android.view.View
import com.evsatro.evsatro.ui.ActivityBase
import com.evsatro.evsatro.ui.utils.openAppStore

class CheckForUpdateClickListener(
    private val activity: ActivityBase
): View.OnClickListener {
    override fun onClick(v: View?) {
        openAppStore(activity)
    }
}
