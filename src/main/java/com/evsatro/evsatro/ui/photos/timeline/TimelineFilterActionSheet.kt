/*
 * A bottom sheet of timeline filter rows. When its view is built, it marks the current filter with
 * a check icon, then attaches a click listener to each row, passing this sheet and an integer
 * argument. The upload rows are wired only for a personal instance and are hidden otherwise. The
 * view model is looked up through the activity's current primary fragment, so the sheet shares
 * PhotosRootVM with that PhotosNavFragment.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import app.callbacks.ClickHandler
import app.timeline.FilterClickListener
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.cleaner.CleanerClickListener
import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikephotos.core.timeline.TimelineFilter
import com.telkomsigma.mobilecloudbisnis.R
import ui.photos.similar.PhotosActionClickListener

class TimelineFilterActionSheet : BaseBottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.sheet_photos_filter, container, false)
        // Conditions are tested in order and the first match wins, so at most one row gets the
        // icon. Example: media PHOTOS with upload UPLOADED marks only photos; media NOT_SET with
        // upload NOT_UPLOADED falls through to the last branch.
        if (viewModel.mediaTypeFilter == TimelineFilter.ByMediaType.NOT_SET && viewModel.uploadStatusFilter == TimelineFilter.ByUploadStatus.NOT_SET) {
            view.findViewById<AppCompatImageView>(R.id.action_all_items_check).setImageResource(R.drawable.ic_round_checkbox_selected)
        } else if (viewModel.mediaTypeFilter == TimelineFilter.ByMediaType.VIDEOS) {
            view.findViewById<AppCompatImageView>(R.id.action_videos_check).setImageResource(R.drawable.ic_round_checkbox_selected)
        } else if (viewModel.mediaTypeFilter == TimelineFilter.ByMediaType.PHOTOS) {
            view.findViewById<AppCompatImageView>(R.id.action_photos_check).setImageResource(R.drawable.ic_round_checkbox_selected)
        } else if (viewModel.uploadStatusFilter == TimelineFilter.ByUploadStatus.UPLOADED) {
            view.findViewById<AppCompatImageView>(R.id.action_uploaded_check).setImageResource(R.drawable.ic_round_checkbox_selected)
        } else if (viewModel.uploadStatusFilter == TimelineFilter.ByUploadStatus.NOT_UPLOADED) {
            view.findViewById<AppCompatImageView>(R.id.action_not_uploaded_check).setImageResource(R.drawable.ic_round_checkbox_selected)
        }
        // The all-items row receives DEFAULT_INDEX, 0.
        view.findViewById<LinearLayoutCompat>(R.id.action_all_items).setOnClickListener(
            FilterClickListener(
                this, DEFAULT_INDEX
            )
        )
        // The uploaded and not-uploaded rows each take a different listener class and argument.
        if (viewModel.isPersonalInstance()) {
            view.findViewById<LinearLayoutCompat>(R.id.action_uploaded).setOnClickListener(
                PhotosActionClickListener(
                    1, this
                )
            )
            view.findViewById<LinearLayoutCompat>(R.id.action_not_uploaded).setOnClickListener(
                CleanerClickListener(
                    this, 27
                )
            )
        } else {
            // Hidden rows get no listener at all.
            view.findViewById<LinearLayoutCompat>(R.id.action_uploaded).setVisibleOrGone(false)
            view.findViewById<LinearLayoutCompat>(R.id.action_not_uploaded).setVisibleOrGone(false)
        }
        // Photos and videos rows are wired whatever the instance type.
        view.findViewById<LinearLayoutCompat>(R.id.action_photos).setOnClickListener(
            ClickHandler(
                this, 29
            )
        )
        view.findViewById<LinearLayoutCompat>(R.id.action_videos).setOnClickListener(
            FilterClickListener(
                this, 1
            )
        )
        return view
    }

    /**
     * Resolved on first access, which happens in onCreateView, so the activity must be attached;
     * the cast throws if the primary fragment is not a PhotosNavFragment.
     */
    val viewModel: PhotosRootVM by lazy {
        ViewModelProvider(getCurrentPrimaryFragment(requireActivity().supportFragmentManager) as PhotosNavFragment)[PhotosRootVM::class.java]
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
