/*
 * A click handler bound to a TimelineFragment that either navigates to photo settings or
 * subscribes to the family observable. It keeps that subscription in the fragment's disposable
 * field.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.view.View
import com.evsatro.cloudikephotos.PhotoManager
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.rxkotlin.subscribeBy
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import io.reactivex.schedulers.Schedulers

class TimelineSettingsClickListener(
    private val fragment: TimelineFragment,
    private val selector: Int
) : View.OnClickListener {

    private companion object {
        const val CLICK_AS_PERSONAL = 0
    }

    override fun onClick(view: View) {
        // Selector 0 opens photo settings. Any other value reads the family and shares its invite
        // link (the family timeline's invite widget).
        when (selector) {
            CLICK_AS_PERSONAL -> {
                // Navigates through the fragment's NavController with no arguments and no
                // navigation options.
                NavHostFragment.findNavController(fragment).navigate(
                    R.id.fragment_photos_settings, null, null
                )
            }
            else -> {
                // The previous subscription is disposed before being replaced, so repeated clicks
                // keep only one family subscription active.
                fragment.disposable?.dispose()
                // Items are delivered on the io scheduler to FamilyInviteSender, and errors go to
                // ObtainFamilyItemErrorHandler.
                fragment.disposable = PhotoManager.familyManager.familyObservable
                    .observeOn(
                        Schedulers.io()
                    )
                    .subscribeBy(
                        onError = ObtainFamilyItemErrorHandler, onNext = FamilyInviteSender(
                            fragment
                        )
                    )
            }
        }
    }
}
