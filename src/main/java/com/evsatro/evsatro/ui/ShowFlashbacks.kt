/*
 * Opens the flashbacks screen with the event's flashback ids. If the photos tab was the last one
 * opened, it goes to a nested destination inside that tab. Otherwise it selects the photos tab
 * with flashbacks as the target destination.
 */
package com.evsatro.evsatro.ui

import android.os.Bundle
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.shared.ConsumableEvent
import app.photos.flashbacks.FlashbacksFragmentArgs
import app.photos.flashbacks.FlashbacksInfo

internal fun NavActivity.showFlashbacks(event: ConsumableEvent<FlashbacksInfo>) {
    // When getContentIfNotHandled returns null, nothing happens and no navigation is done.
    event.getContentIfNotHandled()?.let {
        // An empty id list also does nothing.
        if (it.listIds.isNotEmpty()) {
            // The ids become an array. For example, a list of "a" and "b" becomes a two-element
            // String array.
            val args = FlashbacksFragmentArgs(it.listIds.toTypedArray())
            val bundle = Bundle().apply {
                // The bundle stores the ids under the key "flashbackIds". Both navigation paths
                // receive this same bundle.
                putStringArray("flashbackIds", args.flashbackIds)
            }

            // Already on the photos tab: open flashbacks inside it, otherwise switch tabs first
            if (Prefs.getLastOpenedFragment() == NavActivity.tabIndexForFragment(R.id.fragment_photos)) {
                navigateToNestedDest(R.id.fragment_flashbacks, bundle = bundle)
            } else {
                selectTab(
                    tabId = R.id.fragment_photos,
                    dstId = R.id.fragment_flashbacks,
                    args = bundle
                )
            }
        }
    }
}
