/*
 * Reuses the picker to add photos from the main timeline to the family. Confirm with at least one
 * selected photo dispatches the selection through rootVM; confirm with nothing selected, and
 * cancel, both navigate by action_add_to_photos_graph. When a DeletePhotosAction result comes
 * back, the screen shows an "adding" notice, reloads the family timeline and then navigates the
 * same way.
 */
package com.evsatro.evsatro.ui.photos.family

import photos.action.PhotoAction
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.evsatro.evsatro.ui.photos.albums.picker.PickerFragment
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.timeline.Timeline
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.flow.Flow
import app.ui.shared.OperationState

class AddPhotosFragment : PickerFragment() {

    override val timeline: Timeline = PhotoManager.timeline

    /**
     * Lazy, so the paging flow is built once per fragment and cached in rootVM.pagingScope; later
     * collections reuse the loaded pages instead of starting paging over.
     */
    private val timelineFlow: Flow<PagingData<PhotoItem>> by lazy {
        timeline
            .createPagingFlow()
            .cachedIn(rootVM.pagingScope)
    }

    override val photosFlow: Flow<PagingData<PhotoItem>>
        get() = timelineFlow

    override val toolbarLayoutRes: Int
        get() = R.layout.toolbar_two_lines_close_confirm

    override fun onConfirm() {
        if (selectedPhotoItems.size > 0) {
            rootVM.dispatchSelectedPhotosTwo()
        } else {
            findNavController().navigate(R.id.action_add_to_photos_graph)
        }
    }

    override fun onCancel() {
        findNavController().navigate(R.id.action_add_to_photos_graph)
    }

    /**
     * Copies the picker's toolbar wiring, but uses the close button id to match the close/confirm
     * layout; the subtitle is still stored so count updates keep working.
     */
    override fun onToolbarReady(toolbar: MaterialToolbar) {
        subtitleView = toolbar.findViewById(R.id.toolbar_subtitle)
        toolbar.findViewById<TextView>(R.id.toolbar_title)
            ?.setText(R.string.a_family_addFamilyPhotos_title)
        toolbar.findViewById<View>(R.id.toolbar_close)
            ?.setOnClickListener { onCancel() }
        toolbar.findViewById<View>(R.id.toolbar_confirm)
            ?.setOnClickListener { onConfirm() }
    }

    override fun showProgress(item: OperationState.Success<PhotoAction>) {
        when (item.value) {
            is PhotoAction.DeletePhotosAction -> if ((item.value as PhotoAction.DeletePhotosAction).items.isNotEmpty())
                showMessage(this, R.string.l_notification_adding)

            else -> super.showProgress(item)
        }
    }

    override fun handleSuccess(item: OperationState.Loading<PhotoAction>) {
        super.handleSuccess(item)
        when (item.value) {
            is PhotoAction.DeletePhotosAction -> {
                // The family timeline is flagged as not reloaded and reloaded before navigation
                // leaves this screen.
                PhotosHelper.setTimelineFamilyReloaded(false)
                PhotosHelper.reloadTimeline(PhotoManager.familyTimeline, null)
                findNavController().navigate(R.id.action_add_to_photos_graph)
            }

            else -> {}
        }
    }
}
