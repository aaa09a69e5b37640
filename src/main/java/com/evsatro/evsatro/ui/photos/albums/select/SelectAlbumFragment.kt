/*
 * Shows a paged list of albums so the user can pick one to add the currently selected photos to,
 * then navigates on with the chosen album. Paging data from rootVM.albumsFlow is fed into the
 * adapter while the view is started, and a load-state listener switches between the loading,
 * content and error panels. Each resume reloads albums through PhotosHelper; that callback and the
 * personal and family reload flows all end in onRefreshFinished, which stops the refresh spinner
 * and may show the empty panel. The listener is added in onViewReady and removed in onDestroyView,
 * which also resets albumsLoaded.
 */
package com.evsatro.evsatro.ui.photos.albums.select

import app.callbacks.ClickHandler
import albums.select.AlbumsAdapter
import albums.select.SelectAlbumFragmentArgs
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.fragment.navArgs
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.isAllSuccess
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment

class SelectAlbumFragment : PhotosBaseFragment() {
    override val stubLayoutRes = R.layout.fragment_albums_select
    override val toolbarLayoutRes = R.layout.toolbar_two_lines_close

    /**
     * Set once every adapter load state reports success; it gates showEmptyStateIfNeeded so an
     * adapter that is empty only because nothing has loaded yet is not shown as empty.
     */
    private var albumsLoaded = false

    val navArgs: SelectAlbumFragmentArgs by navArgs()

    private val adapter = AlbumsAdapter(::onAlbumSelected)

    /**
     * Kept so the exact listener instance added in onViewReady can be removed in onDestroyView;
     * the adapter is a fragment field, so without removal each recreated view would add another
     * listener.
     */
    private var loadStateListener: ((CombinedLoadStates) -> Unit)? = null

    /**
     * When backToFlashbacks is false, clear_back_stack is true and navigation goes to the
     * open-album destination; when it is true, clear_back_stack is false and the flashbacks action
     * is used. add_photos_on_start is always true.
     */
    private fun onAlbumSelected(item: AlbumItem) {
        val bundle = Bundle().apply {
            putBoolean("add_photos_on_start", true)
            putParcelable("album_item", item)
            putBoolean("clear_back_stack", !navArgs.backToFlashbacks)
            putBoolean("backToFlashbacks", navArgs.backToFlashbacks)
        }
        NavHostFragment.findNavController(this).navigate(
            when (navArgs.backToFlashbacks) {
                true -> R.id.action_open_album_to_flashbacks
                else -> R.id.fragment_open_album
            },
            bundle,
            null
        )
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView?>(R.id.toolbar_title)?.apply {
            text = getString(R.string.a_common_addToAlbum)
        }
        toolbar.findViewById<View?>(R.id.toolbar_back)?.setOnClickListener { navigateBackSafely() }
        toolbar.findViewById<TextView?>(R.id.toolbar_subtitle)?.apply {
            // With 3 selected photos the subtitle is "3 " followed by the plural form picked for
            // quantity 3, with 3 also passed as its format argument.
            val size = selectedPhotoItems.size
            val text = "${selectedPhotoItems.size} " +
                    resources.getQuantityString(
                        R.plurals.l_common_selectedItems,
                        selectedPhotoItems.size, size
                    )
            setText(text)
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // With splitting off, a multi-touch gesture is not divided among children, so two album
        // rows cannot receive separate simultaneous taps.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setMotionEventSplittingEnabled(
            false
        )
        // A fragment-held adapter may still have items from an earlier view, in which case the
        // content is shown at once instead of the spinner.
        showState(if (adapter.itemCount > 0) State.NOT_EMPTY else State.LOADING)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            setHasFixedSize(true)
            adapter = this@SelectAlbumFragment.adapter
        }
        requireView().findViewById<ConstraintLayout>(R.id.top_create_album_btn)
            .setOnClickListener(ClickHandler(this, 21))

        // Only full success or a refresh error changes the panel; any other combination of load
        // states leaves the current one in place.
        val listener: (CombinedLoadStates) -> Unit = { loadState ->
            if (loadState.isAllSuccess()) {
                albumsLoaded = true
                if (adapter.itemCount > 0) {
                    showState(State.NOT_EMPTY)
                } else {
                    showEmptyStateIfNeeded()
                }
            }
            if (loadState.refresh is LoadState.Error) {
                showState(State.ERROR)
            }
        }
        loadStateListener = listener
        adapter.addLoadStateListener(listener)

        val albumsFlow = rootVM.albumsFlow
        viewLifecycleOwner.let { owner ->
            owner.lifecycleScope.launch {
                // Collection pauses while the view is below STARTED, and collectLatest drops an
                // unfinished submitData when newer paging data arrives.
                owner.whenStarted {
                    albumsFlow.collectLatest { pagingData ->
                        adapter.submitData(pagingData)
                    }
                }
            }
        }
        val personalReloadedFlow = PhotosHelper.albumsPersonalReloadedFlow
        viewLifecycleOwner.let { owner ->
            owner.lifecycleScope.launch {
                owner.whenStarted {
                    personalReloadedFlow.collectLatest {
                        if (it) {
                            // A finished personal reload is acted on only while the instance type
                            // is PERSONAL.
                            if (rootVM.instanceTypeLazy.value == PhotosHelper.PhotosInstanceType.PERSONAL) {
                                onRefreshFinished()
                            }
                        }
                    }
                }
            }
        }
        val familyReloadedFlow = PhotosHelper.albumsFamilyReloadedFlow
        viewLifecycleOwner.let { owner ->
            owner.lifecycleScope.launch {
                owner.whenStarted {
                    familyReloadedFlow.collectLatest {
                        if (it) {
                            // A finished family reload is acted on only while isEmptyState is
                            // false, the case in which showEmptyStateIfNeeded reads the family
                            // flag.
                            if (!isEmptyState) {
                                onRefreshFinished()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Albums are reloaded on every resume, not only on a pull gesture.
        onPullToRefresh()
    }

    override fun onPullToRefresh() {
        PhotosHelper.reloadAlbums(rootVM.albums, onFinished = { onRefreshFinished() })
    }

    private fun onRefreshFinished() {
        // The callback can arrive while the fragment is not resumed; the UI update waits until it
        // is, and the view may be gone, hence the null-safe lookups.
        lifecycleScope.launchWhenResumed {
            view?.findViewById<SwipeRefreshLayout?>(R.id.refresh_layout)?.isRefreshing =
                false
            showEmptyStateIfNeeded()
        }
    }

    override fun onDestroyView() {
        loadStateListener?.let { adapter.removeLoadStateListener(it) }
        loadStateListener = null
        albumsLoaded = false
        super.onDestroyView()
    }

    /* State of fragment */
    private fun showState(state: State) {
        // ERROR shows only the error message and LOADING only the indicator; EMPTY and NOT_EMPTY
        // both show the content container.
        view?.findViewById<ScrollView?>(R.id.error_message)
            ?.setVisibleOrGone(state == State.ERROR)
        view?.findViewById<ContentLoadingProgressBar?>(R.id.albums_update_indicator)
            ?.setVisibleOrGone(state == State.LOADING)
        view?.findViewById<LinearLayoutCompat?>(R.id.albums_content)
            ?.setVisibleOrGone(state == State.NOT_EMPTY || state == State.EMPTY)
    }

    private fun showEmptyStateIfNeeded() {
        // The empty panel appears only after a successful load with zero items and once the
        // matching reload flag is set: personal when isEmptyState is true, family otherwise. If
        // not, the current panel stays.
        if (albumsLoaded && adapter.itemCount == 0) {
            if (isEmptyState) {
                if (PhotosHelper.albumsPersonalReloaded) showState(State.EMPTY)
            } else {
                if (PhotosHelper.albumsFamilyReloaded) showState(State.EMPTY)
            }
        }
    }

    companion object {
        private const val DEFAULT_POSITION = 0
    }
}
