/*
 * A bottom sheet that offers actions on the photos currently selected in the shared PhotosRootVM,
 * such as adding to an album, copying between instances, uploading, searching for similar photos,
 * downloading, deleting and showing info. onCreate copies the fragment arguments into fields, and
 * onCreateView then sets each action's visibility from those fields, fullScreen, the album's
 * ownership and the selection, and wires up its click. The view model is resolved from the
 * activity's current primary PhotosNavFragment, so the sheet works on that fragment's selection.
 * Most actions dismiss the sheet and then hand off to the view model, a dialog or navigation.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.telkomsigma.mobilecloudbisnis.R
import app.family.ui.FamilyEvent
import kotlinx.android.synthetic.main.sheet_photos_timeline.view.*
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class TimelineActionSheet : BaseBottomSheetDialogFragment() {
    /**
     * Album the selection belongs to, or null; isForeignAlbum treats null as not foreign.
     */
    var albumItem: AlbumItem? = null
    /**
     * A non-empty title replaces the selected-count header in onCreateView.
     */
    private var titleText: String? = null
    var flashbacksMode = false
    var showSimilarPhotoActions = false
    var onDismissCallback: (() -> Unit)? = null

    /**
     * Lazy, so it is resolved once on first use; at that moment the activity's primary fragment
     * must be a PhotosNavFragment, or the cast throws.
     */
    val viewModel: PhotosRootVM by lazy {
        ViewModelProvider(photosNavFragment).get(PhotosRootVM::class.java)
    }
    /**
     * Looked up again on every access rather than cached.
     */
    val photosNavFragment: PhotosNavFragment
        get() = getCurrentPrimaryFragment(requireActivity().supportFragmentManager) as PhotosNavFragment
    /**
     * Picks the nav host inside photosNavFragment by instance type, and needs that fragment's view
     * to exist when read.
     */
    val navController: NavController
        get() = if (viewModel.isPersonalInstance()) {
            Navigation.findNavController(photosNavFragment.requireView().findViewById<FragmentContainerView>(R.id.photos_host_fragment))
        } else {
            Navigation.findNavController(photosNavFragment.requireView().findViewById<FragmentContainerView>(R.id.more_host_fragment))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the fields keep their defaults, and any absent boolean key reads as
        // false.
        arguments?.apply {
            albumItem = getParcelable("album_item")
            titleText = getString("title_text")
            flashbacksMode = getBoolean("flashbacks_mode")
            showSimilarPhotoActions = getBoolean("show_similar_photo_actions", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.sheet_photos_timeline, container, false)
        // The count header shows only when titleText is null or empty; with 3 items selected and
        // no title, it reads "3" plus the plural string for 3.
        v.photos_selected_count.setVisibleOrGone(titleText.isNullOrEmpty())
        if (v.photos_selected_count.isVisible()) {
            val count = viewModel.selectedPhotoItems.size
            v.photos_selected_count.text = count.toString()
            v.photos_selected_title.text = resources.getQuantityString(R.plurals.l_common_selectedItems, count, count)
        } else {
            v.photos_selected_title.text = titleText
        }

        v.action_add_to_album.setOnClickListener {
            PhotosHelper.canAddMedia = false
            navController.navigate(TimelineActionSheetDirections.toPhotosAlbums())
        }

        // Copy actions depend on the current instance type, re-evaluated while the view is started
        val lifecycleOwner = viewLifecycleOwner
        // whenStarted runs the block only while the view is started, and collectLatest drops
        // unfinished handling of an older event, so each new instance event re-sets the copy
        // buttons' visibility and listeners.
        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.whenStarted {
                PhotosHelper.instanceTypeFlow.collectLatest {
                    // In a personal instance, copy-to-family shows only for a non-foreign album
                    // once the event is FamilyCreated.
                    if (viewModel.isPersonalInstance()) {
                        v.action_copy_to_personal.setVisibleOrGone(false)
                        v.action_copy_to_family.setVisibleOrGone(
                            !isForeignAlbum() && it is FamilyEvent.FamilyCreated
                        )
                        v.action_copy_to_family.setOnClickListener {
                            dismissAllowingStateLoss()
                            viewModel.dispatchSelectedPhotosTwo()
                        }
                    } else if (it is FamilyEvent.FamilyEventNone) {
                        dismissAllowingStateLoss()
                    } else {
                        v.action_copy_to_family.setVisibleOrGone(false)
                        // With no album, copy-to-personal defaults to visible.
                        v.action_copy_to_personal.setVisibleOrGone(albumItem?.isMyOwn ?: true)
                        v.action_copy_to_personal.setOnClickListener {
                            dismissAllowingStateLoss()
                            viewModel.dispatchSelectedPhotosOne()
                        }
                    }
                }
            }
        }

        // The listener is attached only when the button is shown, which requires a foreign album
        // outside fullScreen.
        v.action_copy_to_my_cloud.setVisibleOrGone(isForeignAlbum() && !fullScreen)
        if (v.action_copy_to_my_cloud.isVisible()) {
            v.action_copy_to_my_cloud.setOnClickListener {
                viewModel.toggleSelectedToMyCloud(requireContext())
                dismissAllowingStateLoss()
                findNavController().popBackStack()
            }
        }

        // Shown when at least one selected item is neither DONE nor UPLOADING; two items, one DONE
        // and one UPLOADING, hide it.
        v.action_upload.setVisibleOrGone(
            viewModel.selectedPhotoItems.values.any {
                it.uploadStatus != PhotoItem.UploadStatus.DONE
                        && it.uploadStatus != PhotoItem.UploadStatus.UPLOADING
            }
        )
        // Uploads the selection now (the photos graph has no files upload action).
        v.action_upload.setOnClickListener {
            // Passes a list copied from the selection's values.
            PhotosHelper.forceUpload(viewModel.selectedPhotoItems.values.toList())
            dismissAllowingStateLoss()
        }

        // Every condition must hold: not a foreign album, the preference enabled, not already in
        // similar-photo mode, fullScreen, and exactly one selected item that is a photo.
        v.action_search_similar.setVisibleOrGone(
            !isForeignAlbum() && Prefs.preferences.getBoolean("enable_search_similar_photos", false)
                    && !showSimilarPhotoActions && fullScreen
                    && viewModel.selectedPhotoItems.size == 1
                    && viewModel.selectedPhotoItems.values.first().mediaType == PhotoItem.MediaType.PHOTO
        )
        v.action_search_similar.setOnClickListener {
            viewModel.searchSimilarPhoto(requireActivity())
            dismissAllowingStateLoss()
            findNavController().popBackStack()
        }

        // Needs any selected item with a backend id; in fullScreen on a foreign album it stays
        // hidden.
        v.action_download.setVisibleOrGone(
            viewModel.selectedPhotoItems.values.any {
                !it.backendId.isNullOrEmpty()
            } && (
                    !fullScreen || !isForeignAlbum()
                    )
        )
        v.action_download.setOnClickListener {
            // Read while the sheet is attached: the dialog's buttons run after it is gone.
            val navFragment = photosNavFragment
            // This local is the sheet's own controller from findNavController and shadows the
            // navController property, which points into photosNavFragment.
            val navController = findNavController()
            dismissAllowingStateLoss()
            // Cancel does nothing; the positive button launches the fragment's activityLauncher
            // with null input, and the neutral one saves the selection offline; both then pop the
            // captured back stack.
            showDialog(
                title = getString(R.string.title_are_you_sure_want_download),
                negativeBtnText = getString(R.string.common_cancel),
                negativeBtnClick = {
                },
                positiveBtnText = getString(R.string.a_photos_download_to_device),
                positiveBtnClick = {
                    navFragment.activityLauncher.launch(null)
                    navController.popBackStack()
                },
                neutralBtnText = getString(R.string.a_files_save_offline),
                neutralBtnClick = {
                    viewModel.offlineSelectedPhotos()
                    navController.popBackStack()
                }
            )
        }

        // True for a non-foreign album when either not fullScreen or in similar-photo mode; an own
        // album in fullScreen with similar actions still shows delete.
        val deleteButtonsVisible = (
                !fullScreen
                        || showSimilarPhotoActions
                )
                && !isForeignAlbum()
        // Shown for someone else's album shared for editing, or for one's own album outside
        // fullScreen; a null album hides it.
        v.action_delete_from_album.setVisibleOrGone(
            albumItem.let { it != null && !it.isMyOwn && it.isSharedForEdit }
                    || (albumItem != null && albumItem!!.isMyOwn && !fullScreen)
        )
        // Navigation happens before the dialog is shown.
        v.action_delete_from_album.setOnClickListener {
            findNavController().popBackStack()
            // The callback keeps a reference to this sheet so it can reach viewModel and albumItem
            // on confirm.
            Dialogs.showMessageDialog(
                requireContext(),
                getString(R.string.n_remove_media_from_album),
                getString(R.string.t_remove_question),
                R.string.common_remove,
                R.string.common_cancel,
                DeleteFromAlbumDialogCallback(this),
            )
        }


        v.action_delete.setVisibleOrGone(deleteButtonsVisible)
        v.action_delete.setOnClickListener {
            dismissAllowingStateLoss()
            // The plural form is chosen by the selection size, with no format arguments passed.
            Dialogs.showMessageDialog(
                requireContext(),
                null,
                resources.getQuantityString(
                    R.plurals.a_photos_delete_objects_question,
                    viewModel.selectedPhotoItems.size
                ),
                R.string.common_delete,
                R.string.common_cancel,
                SelectionDialogCallback(this),
            )
        }

        // The info title is taken from the first selected item, so this branch needs a non-empty
        // selection, or first() throws.
        if (fullScreen) {
            v.action_info.setVisibleOrGone(true)
            v.info_title.text = getString(
                if (viewModel.selectedPhotoItems.values.first().mediaType == PhotoItem.MediaType.PHOTO)
                    R.string.a_photo_info else R.string.a_video_info
            )
            v.action_info.setOnClickListener {
                dismissAllowingStateLoss()
                // The flag is set before navigating to the info screen.
                viewModel.isNeedCheckMenu = true
                navController.navigate(R.id.fragment_photos_info)
            }
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // A three-choice dialog on the activity, so it stays up after this sheet is dismissed.
    private fun showDialog(
        title: String,
        negativeBtnText: String,
        negativeBtnClick: () -> Unit,
        positiveBtnText: String,
        positiveBtnClick: () -> Unit,
        neutralBtnText: String,
        neutralBtnClick: () -> Unit,
    ) {
        AlertDialog.Builder(requireActivity(), R.style.RoundedAlertDialogStyle)
            .setTitle(title)
            .setNegativeButton(negativeBtnText) { _, _ -> negativeBtnClick() }
            .setPositiveButton(positiveBtnText) { _, _ -> positiveBtnClick() }
            .setNeutralButton(neutralBtnText) { _, _ -> neutralBtnClick() }
            .show()
    }

    /**
     * True only when an album is set and it is not the user's own.
     */
    private fun isForeignAlbum() = albumItem.let {
        it != null && !it.isMyOwn
    }

    /**
     * The !! relies on the remove-from-album button being shown only when albumItem is non-null.
     */
    class DeleteFromAlbumDialogCallback(private val mClass: TimelineActionSheet) : Dialogs.DialogCallback {
        override fun onPositiveClick() {
            mClass.viewModel.addSelectedToAlbum(mClass.albumItem!!.id,)
        }

        override fun onDismissed() {}
    }
    /**
     * On confirm it runs the view model's pending timeline operation on the selection; dismissal
     * does nothing.
     */
    class SelectionDialogCallback(private val mClass: TimelineActionSheet) : Dialogs.DialogCallback {
        override fun onPositiveClick() {
            mClass.viewModel.dispatchSelectedTimelineOp()
        }

        override fun onDismissed() {}
    }
}
