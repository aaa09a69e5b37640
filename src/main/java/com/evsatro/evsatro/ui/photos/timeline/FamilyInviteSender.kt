package com.evsatro.evsatro.ui.photos.timeline

import androidx.appcompat.app.AppCompatActivity
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.cloudikephotos.core.data.dto.FamilyItem
import com.evsatro.cloudikephotos.core.utils.Optional
import com.telkomsigma.mobilecloudbisnis.R

/**
 * result must be an Optional holding a FamilyItem. Any other value, including an empty Optional,
 * makes a cast throw. The activity must be an AppCompatActivity.
 */
internal class FamilyInviteSender(private val fragment: TimelineFragment) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val familyItem = (result as Optional<*>).value as FamilyItem
        PhotosHelper.shareInvite(
            fragment.requireActivity() as AppCompatActivity,
            PhotosHelper.getInviteLink(familyItem),
            fragment.getString(R.string.l_family_sendInvite)
        )
    }
}
