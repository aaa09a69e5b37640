/*
 * Back-stack listener that calls e on p0 with true when the collection d from q() is null or empty
 * and false otherwise; it throws if p0 is null.
 */
package ui.settings

import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceHeaderFragmentCompat

class HeaderBackStackListener(
    val fragment: PreferenceHeaderFragmentCompat
) : FragmentManager.OnBackStackChangedListener {
    override fun onBackStackChanged() {
        fragment.p0!!.e((fragment.q().d?.size ?: 0) == 0)
    }

}
