/*
 * Shows the fragment's see-all text only when the count is above one, so a count of 0 or 1 hides
 * it.
 */
package com.evsatro.evsatro.ui.photos.albums

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.telkomsigma.mobilecloudbisnis.R

@Suppress("UnusedReceiverParameter")
internal fun AlbumsFragment.updateSeeAllVisibility(fragment: AlbumsFragment, count: Int) {
    // Returns without change if the layout has no see_all view.
    val seeAll = fragment.requireView().findViewById<View>(R.id.see_all) as AppCompatTextView? ?: return
    seeAll.setVisibleOrGone(count > 1)
}
