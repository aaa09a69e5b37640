/*
 * A single click listener that dispatches on actionId to one of three fragment-specific actions.
 * Each branch casts the fragment to the type it expects, so pairing an id with a different
 * fragment type throws ClassCastException when the view is clicked.
 */
package ui.photos.similar

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.evsatro.evsatro.analytics.AnalyticsTracker
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.evsatro.evsatro.ui.photos.share.ShareLinkHelper
import com.evsatro.evsatro.ui.photos.similar.SimilarAutouploadSheet
import com.evsatro.evsatro.ui.photos.timeline.TimelineFilterActionSheet
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.cloudikephotos.core.timeline.TimelineFilter
import com.telkomsigma.mobilecloudbisnis.R

class PhotosActionClickListener(
    val actionId: Int,
    val fragment: Fragment,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (actionId) {
            // Flips the autoupload switch, which fires any checked-change listener on it just as a
            // user tap would.
            0 -> (fragment as SimilarAutouploadSheet).apply {
                (requireView().findViewById<View>(R.id.switch_autoupload) as SwitchCompat).apply {
                    isChecked = !isChecked
                }
            }
            1 -> (fragment as TimelineFilterActionSheet).apply {
                AnalyticsTracker.logEvent(null, "photos_filters_uploaded")
                viewModel.setUploadStatusAndApplyFilter(TimelineFilter.ByUploadStatus.UPLOADED)
                clearViewCache()
            }
            else -> (fragment as TimelineFragment).apply {
                ShareLinkHelper.openItemsCountCreateLink(
                    NavHostFragment.findNavController(this),
                    rootVM.selectedPhotoItems.size
                )
            }
        }
    }
}
