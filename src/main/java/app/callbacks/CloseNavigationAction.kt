package app.callbacks

import androidx.fragment.app.FragmentActivity
import app.tools.ToolInstance
import com.evsatro.evsatro.tool.RequestStateHolder
import com.evsatro.evsatro.tool.isSubscriptionsPending
import com.evsatro.evsatro.ui.BaseNavFragment
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment

class CloseNavigationAction(
    val activity: FragmentActivity
) : () -> Unit {
    /**
     * Action mode is switched off first. A pending subscription then resets the UI instead of
     * opening the More tab.
     */
    override fun invoke() {
        (activity as? NavActivity)?.supportFragmentManager?.let {
            (getCurrentPrimaryFragment(it) as? BaseNavFragment)?.setActionMode(false)
        }
        if (isSubscriptionsPending) {
            RequestStateHolder.resetUi(ToolInstance.instance)
        } else {
            (activity as? NavActivity)?.openMore()
        }
    }
}
