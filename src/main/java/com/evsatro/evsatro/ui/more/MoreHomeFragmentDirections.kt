package com.evsatro.evsatro.ui.more

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.telkomsigma.mobilecloudbisnis.R

/** Navigation from the More tab's home screen (the actions of fragment_more_home). */
class MoreHomeFragmentDirections private constructor() {

    private data class MoreToMenuFragment(val title: String) : NavDirections {
        override val actionId: Int = R.id.moreToMenuFragment
        override val arguments: Bundle get() = Bundle().apply { putString("title", title) }
    }

    companion object {
        fun moreHomeToLogout(): NavDirections = ActionOnlyNavDirections(R.id.moreHomeToLogout)

        fun moreHomeToMoreCloudProfile(): NavDirections = ActionOnlyNavDirections(R.id.moreHomeToMoreCloudProfile)

        fun moreHomeToMoreAbout(): NavDirections = ActionOnlyNavDirections(R.id.moreHomeToMoreAbout)

        fun moreHomeToGoogle(): NavDirections = ActionOnlyNavDirections(R.id.moreHomeToGoogle)

        fun moreHomeToMoreNotifications(): NavDirections = ActionOnlyNavDirections(R.id.moreHomeToMoreNotifications)

        fun moreHomeToSettings(): NavDirections = ActionOnlyNavDirections(R.id.moreHomeToSettings)

        fun moreHomeToFamilyFragment(): NavDirections = ActionOnlyNavDirections(R.id.moreHomeToFamilyFragment)

        fun moreHomeToMoreSecurity(): NavDirections = ActionOnlyNavDirections(R.id.moreHomeToMoreSecurity)

        fun moreToMenuFragment(title: String): NavDirections = MoreToMenuFragment(title)
    }
}
