/*
 * Base fragment for photos screens that reads shared state from the PhotosRootVM owned by the
 * enclosing PhotosNavFragment. When the view is ready, it observes blocking-operation results and,
 * outside a personal instance, redirect triggers. It also collects one-shot view-model events into
 * handleAction. The selection maps are read through to the view model rather than copied, so
 * clearing them after a successful operation clears the view model's selection. showPhotosSheet
 * opens the timeline action sheet and picks a follow-up destination when it is dismissed.
 */
package com.evsatro.evsatro.ui.photos

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.fragment.findNavController
import app.callbacks.UiState
import com.evsatro.evsatro.ui.OperationsBaseFragment
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.evsatro.ui.photos.share.ShareLinkHelper
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.timeline.Timeline
import com.evsatro.cloudikephotos.features.albums.Albums
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.telkomsigma.mobilecloudbisnis.R
import app.family.ui.FamilyEvent
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.photos.listeners.NavigateToMoreHomeRunnable
import photos.action.PhotoAction
import albums.actions.AlbumsActionEvents
import app.ui.shared.OperationState

open class PhotosOpBaseFragment : OperationsBaseFragment<PhotoAction>() {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Resolved once, on first access, by casting the superclass result; a host that is not a
     * PhotosNavFragment throws ClassCastException at that first access.
     */
    private val rootFragment by lazy {
        super.getFindNavFragment() as PhotosNavFragment
    }

    /**
     * Final, so subclasses cannot swap the host; rootVM and every accessor below it go through
     * this method.
     */
    final override fun getFindNavFragment(): PhotosNavFragment {
        return rootFragment
    }

    override val navStateFlag: Boolean? = false

    /**
     * Emptied by clearCache and again on onDestroyView, so no entry outlives the view it came
     * from.
     */
    private val viewCache: HashMap<Any, Any?> = hashMapOf()
    override fun clearCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        // Bound to viewLifecycleOwner, so the observer is dropped with the view and registered
        // again for each new view.
        PhotosBlockingOperationHandler.state.observe(viewLifecycleOwner) { result ->
            handleEvent(result)
        }

        // These redirects are registered only when vm.isPersonalInstance() is false.
        if (!isEmptyState) {
            PhotosHelper.instanceTypeFlow.asLiveData().observe(viewLifecycleOwner) {
                if (it is FamilyEvent.FamilyEventNone) {
                    // Posted to the view's message queue, so navigation runs after this observer
                    // callback returns rather than inside it.
                    view.post(
                        NavigateToMoreHomeRunnable(
                            this@PhotosOpBaseFragment
                        )
                    )
                }
            }
            navActivityViewModel.reselectedTabEvents.asLiveData().observe(viewLifecycleOwner) {
                if (it is UiState.ErrorState) {
                    // Unlike the family redirect above, this one navigates at once, without
                    // posting.
                    findNavController().navigate(R.id.action_to_more_home)
                }
            }
        }

        val suggestion = vm.events
        // Handles each pending action only while the view is at least started.
        viewLifecycleOwner.lifecycleScope
            .launch {
                viewLifecycleOwner.whenStarted {
                    // collectLatest cancels the handling of an earlier event when a newer one
                    // arrives; getContentIfNotHandled gives null for an event already taken, so
                    // that event is skipped.
                    suggestion.collectLatest {
                        it.getContentIfNotHandled()?.let { action ->
                            handleAction(action)
                        }
                    }
                }
            }
    }

    override fun handleSuccess(r: OperationState.Loading<PhotoAction>) {
        super.handleSuccess(r)
        // Runs after the base handling and empties the view model's own map, not a local copy.
        selectedPhotoItems.clear()
    }

    open fun handleAction(action: AlbumsActionEvents) {
        // AlbumChosen (rename) passes the first selected album and needs at least one; an empty
        // selection makes first() throw.
        when (action) {
            is AlbumsActionEvents.OpenAlbum -> {
                ShareLinkHelper.openAlbumCreateLink(
                    findNavController(), action.album,
                    true
                )
            }
            is AlbumsActionEvents.AlbumChosen -> findNavController().navigate(
                R.id.fragment_open_album, bundleOf("album_item" to vm.selectedAlbumItems.values.first(), "show_rename_layout" to true)
            )
            else -> {}
        }
    }

    /**
     * These getters look up the host on every access instead of storing the view model.
     */
    val rootVM: PhotosRootVM get() = getFindNavFragment().rootVM
    val vm: PhotosRootVM get() = rootVM
    val lastAlbums: Albums get() = vm.albums
    val selectedPhotoItems: HashMap<Any, PhotoItem> get() = vm.selectedPhotoItems
    val selectedAlbumItems: HashMap<String, AlbumItem> get() = vm.selectedAlbumItems
    open val lastFlashbacks: Timeline get() = vm.timeline
    /**
     * True for a personal instance; in that case onViewReady skips both redirects.
     */
    val isEmptyState: Boolean get() = vm.isPersonalInstance()

    /**
     * Returns null and shows nothing when the fragment has no activity.
     */
    fun showPhotosSheet(
        fullScreenFlag: Boolean = false,
        albumItem: AlbumItem? = null,
        flashbackFlag: Boolean = false
    ) = this.activity?.let {
        val sheet = TimelineActionSheet().apply {
            val bundle = Bundle()
            if (fullScreenFlag) {
                bundle.putString("title_text", it.getString(R.string.l_common_actionItemTitle))
                bundle.putBoolean("full_screen", true)
            }

            // flashbacks_mode and album_item are always set, album_item as null when none is
            // given; the title and full_screen are set only for fullScreenFlag.
            bundle.putBoolean("flashbacks_mode", flashbackFlag)
            bundle.putParcelable("album_item", albumItem)

            this.arguments = bundle
        }
        sheet.show(it.supportFragmentManager, "PhotosActionSheet")

        // Reads the first selected photo, so at least one must be selected when the sheet closes.
        // A backendId leads to similar search; otherwise auto_upload on shows an error toast, and
        // off opens the enable-autoupload screen.
        sheet.onDismissCallback = {
            if (selectedPhotoItems.values.first().backendId != null) {
                findNavController().navigate(
                    R.id.fragment_photos_search_similar,
                    bundleOf("type" to vm.instanceTypeLazy.value)
                )
            } else {
                if (Prefs.preferences.getBoolean("auto_upload", false)) Toasts.showError(
                    activity, it.getString(R.string.l_notification_similarPhotosSearch),
                    it.getString(R.string.l_common_searchWillBeAvailable)
                ) else findNavController().navigate(R.id.fragment_photos_similar_enable_autoupload)
            }
        }
    }
}
