/*
 * Action mode callback whose create, prepare and item-click hooks only return true; all the work
 * happens on destruction. It shows the toolbar's children again, sets the floating button's
 * gravity to TOP, clears the back handler, updates bottom navigation and finally calls onClosed.
 */
package app.callbacks

import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.BaseNavFragment
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import com.telkomsigma.mobilecloudbisnis.R

class ToolbarActionModeCallback(
    val baseFragment: BaseNavFragment,
    val onClosed: () -> Unit,
) : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        baseFragment.toolbar?.let {
            it.children.forEach { view ->
                view.setVisibleOrGone(true)
            }
            // Scroll flags are set only when navStateFlag is exactly true; null or false leaves
            // them as they are.
            if (baseFragment.navStateFlag == true) {
                val params = it.layoutParams as AppBarLayout.LayoutParams
                params.scrollFlags = 21
            }
        }
        // The button is looked up through the activity, so a missing activity, a missing view or
        // other layout params are skipped silently.
        baseFragment.activity?.findViewById<FloatingActionButton>(
            R.id.floating_action_button
        )?.let {
            (it.layoutParams as? CoordinatorLayout.LayoutParams)?.gravity = Gravity.TOP
        }
        baseFragment.backPressedHandler = null
        BaseFragment.setBottomNavVisible(baseFragment, false)
        // onClosed runs last, after all views have been restored.
        onClosed.invoke()
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return true
    }
}
