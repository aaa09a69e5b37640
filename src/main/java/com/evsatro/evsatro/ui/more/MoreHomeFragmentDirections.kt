/*
 * Builds the navigation actions of the More home screen for a NavController's navigate call: each
 * companion function wraps the id of one action in the navigation graph, and only the menu action
 * carries an argument.
 */
package com.evsatro.evsatro.ui.more

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.telkomsigma.mobilecloudbisnis.R

public class MoreHomeFragmentDirections private constructor() {
    /**
     * Being private, it is made only through moreToMenuFragment, so callers see plain
     * NavDirections; as a data class, two instances with the same title are equal.
     */
    private data class MoreToMenuFragment(
        public val title: String,
    ) : NavDirections {
        public override val actionId: Int = R.id.moreToMenuFragment

        /**
         * A new Bundle is built on each read, with the title under the key "title".
         */
        public override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("title", this.title)
                return result
            }
    }

    public companion object {
        /**
         * ActionOnlyNavDirections carries just the action id, with an empty argument bundle.
         */
        public fun moreHomeToLogout(): NavDirections = ActionOnlyNavDirections(R.id.moreHomeToLogout)

        public fun moreHomeToMoreCloudProfile(): NavDirections =
            ActionOnlyNavDirections(R.id.moreHomeToMoreCloudProfile)

        public fun moreHomeToMoreAbout(): NavDirections = ActionOnlyNavDirections(R.id.moreHomeToMoreAbout)

        public fun moreHomeToGoogle(): NavDirections = ActionOnlyNavDirections(R.id.moreHomeToGoogle)

        public fun moreHomeToMoreNotifications(): NavDirections =
            ActionOnlyNavDirections(R.id.moreHomeToMoreNotifications)

        public fun moreHomeToSettings(): NavDirections = ActionOnlyNavDirections(R.id.moreHomeToSettings)

        public fun moreHomeToFamilyFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.moreHomeToFamilyFragment)

        public fun moreHomeToMoreSecurity(): NavDirections =
            ActionOnlyNavDirections(R.id.moreHomeToMoreSecurity)

        public fun moreToMenuFragment(title: String): NavDirections = MoreToMenuFragment(title)
    }
}
