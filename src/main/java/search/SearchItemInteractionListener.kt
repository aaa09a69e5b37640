/*
 * Handles selection and click events from the search results timeline. It keeps the host
 * fragment's selected-photo map, the selection count text and the action mode in step with the
 * view's interaction controller. A selection change updates the map first, then asks the adapter
 * to recheck the photo's month header against the live source: the trash timeline while search is
 * idle, the search results otherwise. A click saves the scroll position and opens the preview
 * screen for the photo.
 */
package search

import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.view.View
import com.evsatro.evsatro.ui.photos.search.SearchResultsView
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.TimelineType
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.timeline.MediaEventType
import com.telkomsigma.mobilecloudbisnis.R
import preview.PreviewFragmentArgs
import androidx.navigation.fragment.NavHostFragment
import app.ui.shared.ScrollInfo

class SearchItemInteractionListener(val view: SearchResultsView) : ItemInteractionController.SelectionListener {

    override fun onMultipleChoiceModeChanged(enabled: Boolean) {
        val controller = view.interactionController
        // If the albums' multiple choice is already on, a request to enable this one turns it off
        // and clears album selections. A request to disable it does nothing.
        if (controller != null && controller.isMultipleChoice()) {
            if (enabled){
                controller.setMultipleChoiceMode(false)
                view.hostFragment?.rootVM?.albumItemsById?.clear()
            }
        } else {
            // Also reached when there is no controller. Enabling first empties the selected
            // photos, and in both directions the view resets and the action mode follows the flag.
            if (enabled) {
                view.hostFragment!!.selectedPhotoItems.clear()
            }
            view.resetState()
            view.hostFragment!!.setActionMode(enabled)
        }
    }

    override fun onSelectionChanged(selected: Boolean, position: Int, item: Any?, key: Any?) {
        // Items with no key, items that are not a PhotoItem, and items with an id of zero or less
        // are ignored, so they never enter the selection map.
        if (key == null) return
        val photoItem = item as? PhotoItem ?: return
        if (photoItem.id <= 0) return

        if (selected){
            view.hostFragment!!.selectedPhotoItems[key] = photoItem
        } else {
            view.hostFragment!!.selectedPhotoItems.remove(key)
        }

        // The source is narrowed to the photo's month range.
        val photosObservable = if(view.hostFragment!!.rootVM.searchStateData.value == SearchUiState.Idle)
            view.hostFragment!!.rootVM.timelineTrash.getSectionPhotosObservable(PhotosHelper.getMonthRange(photoItem))
        else
            view.hostFragment!!.rootVM.search.getSectionPhotosObservable(PhotosHelper.getMonthRange(photoItem))

        val adapter = view.timelineAdapter
        adapter?.checkHeaderSelection(photosObservable, view.timelineRecycler, photoItem, selected)

        view.setSelectionText(view.hostFragment!!.selectedPhotoItems.size)
    }

    override fun onItemClick(clickedView: View?, position: Int, item: Any?, key: Any?) {
        val fragment = view.hostFragment!!
        // The event is logged before the item is checked, so clicks on ignored items are still
        // counted.
        if (fragment.rootVM.instanceTypeLazy.value == PhotosHelper.PhotosInstanceType.PERSONAL) {
            AnalyticsTracker.logEvent(null, "photos_gallery_view")
        } else {
            AnalyticsTracker.logEvent(null, "familycloud_gallery_view")
        }
        val photoItem = item as? PhotoItem
        if (photoItem == null || photoItem.id <= 0) return

        // This mapping matches the source chosen in onSelectionChanged.
        val type = if(fragment.rootVM.searchStateData.value == SearchUiState.Idle) {
            TimelineType.DELETED
        } else {
            TimelineType.SEARCH
        }

        val lm = view.timelineLayoutManager!!
        val firstVisibleItem = lm.findFirstVisibleItemPosition()
        // If the first visible child is not laid out, the offset falls back to 0.
        val scrollOffset = lm.findViewByPosition(firstVisibleItem)?.top ?: 0

        fragment.navActivityViewModel.tertiaryScrollState = ScrollInfo(firstVisibleItem, scrollOffset)
        fragment.rootVM.timeline.onMediaEvent(MediaEventType.OPEN, photoItem)
        NavHostFragment.findNavController(fragment).navigate(
            R.id.fragment_preview,
            PreviewFragmentArgs(
                albumItem = null,
                photoItem = photoItem,
                photoPosition = position,
                timelineType = type
            ).toBundle(),
            null
        )
    }
}
