/*
 * Shows a grid of albums and a horizontal row of memories, each fed by a paging flow from rootVM.
 * The adapters' combined load states switch the screen between loading, error, empty and content
 * panels. Two ItemInteractionController instances, one per adapter, write into the inherited
 * selectedAlbumItems map and keep each other's multiple-choice mode in step, so a selection in
 * either list drives the one action mode and its share and more buttons. The floating button's
 * translation is recomputed whenever the app bar or bottom navigation offset changes, and every
 * resume starts a refresh.
 */
package com.evsatro.evsatro.ui.photos.albums

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.doOnPreDraw
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import albums.AlbumsAdapter
import albums.MemoriesAdapter
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.tool.statusBarHeight
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.collectLatestWhenStarted
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.isAllSuccess
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.imageview.ShapeableImageView
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.evsatro.evsatro.analytics.AnalyticsTracker

/**
 * As an app bar offset listener, it stores each offset in scrollOffset, which feeds fabTranslation
 * and the scroll correction in onActionModeStarted; it is registered in onViewReady and removed in
 * onDestroyView.
 */
class AlbumsFragment : PhotosBaseFragment(), AppBarLayout.OnOffsetChangedListener {

    companion object {
        private const val defaultPosition = 0
    }

    override val stubLayoutRes: Int = R.layout.fragment_albums
    override val showsToolbar: Boolean = false
    override val navStateFlag: Boolean = true

    /**
     * Read by scrollToTopIfNeeded after each fully successful albums load; when true, that method
     * scrolls the grid to the top or reveals the bottom navigation.
     */
    var isScrollPending = false
    /**
     * Cleared, together with the refresh spinner, by onRefreshFinished.
     */
    var isRefreshing: Boolean = false
    /**
     * Last value passed to setViewState; it starts at LOADING, and scrollToTopIfNeeded scrolls
     * only when it is NOT_EMPTY.
     */
    private var state: State = State.LOADING

    /**
     * The pending season-album lookup; it is disposed before a new lookup starts and in
     * onDestroyView, so an earlier result cannot open an album.
     */
    private var openAlbumObserver: Disposable? = null

    /**
     * Both adapters belong to the fragment, not the view, so their items survive view recreation;
     * onViewReady checks adapter.itemCount to start in NOT_EMPTY when items were kept.
     */
    val adapter: AlbumsAdapter by lazy { AlbumsAdapter() }
    val memoriesAdapter: MemoriesAdapter by lazy { MemoriesAdapter() }

    /**
     * Rebuilt in every onViewReady and switched off together when the action mode ends.
     */
    private var albumsInteraction: ItemInteractionController? = null
    private var memoriesInteraction: ItemInteractionController? = null
    /**
     * Replaced by setupAlbumsLayout on every configuration change; the albums load listener uses
     * it to jump to the top, and onDestroyView drops it.
     */
    private var albumsLayoutManager: GridLayoutManager? = null
    /**
     * Latest verticalOffset from the app bar, which is 0 when fully expanded and negative as the
     * bar collapses.
     */
    private var scrollOffset: Int = 0
    /**
     * Set only after an albums load finishes with zero items and pagination ended in both
     * directions; updateEmptyState does nothing until then.
     */
    private var isEmptyStateReady: Boolean = false
    /**
     * Item count after the last successful non-empty albums load, used to detect new albums.
     */
    private var lastAlbumCount = 0
    /**
     * The exact lambda instances are kept so onDestroyView can remove the same listeners from the
     * adapters.
     */
    private var albumsLoadStateListener: ((CombinedLoadStates) -> Unit)? = null
    private var memoriesLoadStateListener: ((CombinedLoadStates) -> Unit)? = null

    /**
     * Wires both lists, the selection controllers, the buttons and every flow collector for the
     * new view; each collector is bound to viewLifecycleOwner.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        appbarLayout?.addOnOffsetChangedListener(this)
        bottomNavBehavior?.addOffsetChangeListener(bottomNavOffsetListener)
        // Set once here because the offset listeners only fire on later changes.
        requireView().findViewById<ShapeableImageView>(R.id.albums_fab).translationY = fabTranslation

        // With splitting off, a second finger cannot start a separate touch on another item of the
        // same list.
        requireView().findViewById<RecyclerView>(R.id.albums_rv).isMotionEventSplittingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.memories_rv).isMotionEventSplittingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.memories_rv).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        CenteringSmoothScroller().attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.memories_rv))

        requireView().findViewById<RecyclerView>(R.id.memories_rv).setHasFixedSize(true)
        // Memory tiles get the same width as one album grid cell for the current orientation.
        memoriesAdapter.itemSize = PhotosHelper.calcAlbumItemWidth(spanCount)
        requireView().findViewById<RecyclerView>(R.id.memories_rv).adapter = memoriesAdapter
        requireView().findViewById<RecyclerView>(R.id.memories_rv).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                // Pull-to-refresh is off while the memories row is dragged, so a diagonal swipe
                // cannot trigger it; any other scroll state turns it back on.
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isEnabled =
                    newState != RecyclerView.SCROLL_STATE_DRAGGING
            }
        })


        // Adapters kept from an earlier view already hold items, so the content can show at once
        // instead of the loader.
        setViewState(if (adapter.itemCount > 0) State.NOT_EMPTY else State.LOADING)
        setupAlbumsLayout(requireView().findViewById(R.id.albums_rv))
        albumsInteraction =
            ItemInteractionController(
                object : ItemInteractionController.SelectionListener {
                    override fun onSelectionChanged(
                        isSelected: Boolean,
                        selectedCount: Int,
                        item: Any?,
                        itemId: Any?
                    ) {
                        // Selection events are handled only while the action mode is active.
                        if (hasActionMode && selectedCount >= 0) {
                            if (isSelected) {
                                // The map is shared with the memories controller, so a selection
                                // in either list lands in one set keyed by item id.
                                selectedAlbumItems[itemId as String] = item as AlbumItem
                            } else {
                                selectedAlbumItems.remove(itemId as String)
                            }
                            updateActionModeTitle(selectedAlbumItems.size)

                            // Share is offered only when exactly one album is selected and
                            // Prefs.isPublicLinksEnabled() holds.
                            requireView().findViewById<AppCompatImageView>(R.id.action_btn_share).setVisibleOrGone(
                                Prefs.isPublicLinksEnabled() && selectedAlbumItems.size == 1 && !selectedAlbumItems.values.first().isShared
                            )

                            // The more button's end margin is 0 beside a visible share button and
                            // 16 dp when it stands alone.
                            with(requireView().findViewById<AppCompatImageView>(R.id.action_btn_more).layoutParams as LinearLayoutCompat.LayoutParams) {
                                marginEnd =
                                    if (requireView().findViewById<AppCompatImageView>(R.id.action_btn_share)
                                            .isVisible()
                                    ) {
                                        0
                                    } else {
                                        dpToPx(16)
                                    }

                                requireView().findViewById<AppCompatImageView>(R.id.action_btn_more).layoutParams =
                                    this
                            }
                            // Deselecting the last item closes the action mode and selection in
                            // both lists.
                            clearSelectionState()
                        }
                    }

                    override fun onItemClick(
                        v: View?,
                        selectedCount: Int,
                        item: Any?,
                        itemId: Any?
                    ) {
                        // The event name depends on whether rootVM.albums is the same object as
                        // PhotoManager.albums.
                        AnalyticsTracker.logEvent(
                            null,
                            if (rootVM.albums == PhotoManager.albums) "photos_album_click" else "familycloud_album_click"
                        )
                        openAlbum(item as AlbumItem)
                    }

                    // Entering selection discards earlier picks; the inequality checks keep the
                    // two controllers from passing the same mode change back and forth.
                    override fun onMultipleChoiceModeChanged(isMultipleChoice: Boolean) {
                        if (isMultipleChoice) {
                            selectedAlbumItems.clear()
                        }

                        if (hasActionMode != isMultipleChoice) {
                            setActionMode(isMultipleChoice)
                        }

                        if (memoriesInteraction?.isMultipleChoice() != isMultipleChoice) {
                            memoriesInteraction?.setMultipleChoiceMode(isMultipleChoice)
                        }
                    }
                },
                adapter,
                true
            )

        memoriesInteraction =
            ItemInteractionController(
                object : ItemInteractionController.SelectionListener {
                    // Same selection handling as the albums list, writing into the same map.
                    override fun onSelectionChanged(
                        isSelected: Boolean,
                        selectedCount: Int,
                        item: Any?,
                        itemId: Any?
                    ) {
                        if (hasActionMode && selectedCount >= 0) {
                            if (isSelected) {
                                selectedAlbumItems[itemId as String] = item as AlbumItem
                            } else {
                                selectedAlbumItems.remove(itemId as String)
                            }
                            updateActionModeTitle(selectedAlbumItems.size)

                            requireView().findViewById<AppCompatImageView>(R.id.action_btn_share).setVisibleOrGone(
                                Prefs.isPublicLinksEnabled() && selectedAlbumItems.size == 1 && !selectedAlbumItems.values.first().isShared
                            )

                            with(requireView().findViewById<AppCompatImageView>(R.id.action_btn_more).layoutParams as LinearLayoutCompat.LayoutParams) {
                                marginEnd =
                                    if (requireView().findViewById<AppCompatImageView>(R.id.action_btn_share)
                                            .isVisible()
                                    ) {
                                        0
                                    } else {
                                        dpToPx(16)
                                    }

                                requireView().findViewById<AppCompatImageView>(R.id.action_btn_more).layoutParams =
                                    this
                            }
                            clearSelectionState()
                        }
                    }

                    override fun onItemClick(
                        v: View?,
                        selectedCount: Int,
                        item: Any?,
                        itemId: Any?
                    ) {
                        // Unlike the albums list, a click here logs no analytics event.
                        openAlbum(item as AlbumItem)
                    }

                    override fun onMultipleChoiceModeChanged(isMultipleChoice: Boolean) {
                        if (isMultipleChoice) {
                            selectedAlbumItems.clear()
                        }

                        if (hasActionMode != isMultipleChoice) {
                            setActionMode(isMultipleChoice)
                        }

                        if (albumsInteraction?.isMultipleChoice() != isMultipleChoice) {
                            albumsInteraction?.setMultipleChoiceMode(isMultipleChoice)
                        }
                    }
                },
                memoriesAdapter,
                true
            )

        // Each adapter reports clicks and selection through its own controller.
        adapter.interactionController = albumsInteraction
        memoriesAdapter.interactionController = memoriesInteraction

        requireView().findViewById<RecyclerView>(R.id.albums_rv).adapter = adapter
        requireView().findViewById<AppCompatTextView>(R.id.see_all).setOnClickListener {
            findNavController().navigate(R.id.fragment_album_memories,
                bundleOf("isMemories" to true))
        }

        requireView().findViewById<ShapeableImageView>(R.id.albums_fab).setOnClickListener {
            findNavController().navigate(R.id.fragment_create_albums)
        }
        requireView().findViewById<AppCompatImageView>(R.id.action_btn_more)
            .setOnClickListener {
                // The albums action sheet acts on the selected albums.
                findNavController().navigate(R.id.fragment_albums_actions, null, null)
            }

        requireView().findViewById<AppCompatImageView>(R.id.action_btn_share)
            .setOnClickListener {
                // The share sheet gets the single selected AlbumItem.
                if (selectedAlbumItems.size == 1) {
                    findNavController().navigate(
                        R.id.dialog_share_album,
                        bundleOf(
                            "album_item" to selectedAlbumItems[selectedAlbumItems.keys.first()],
                            "isMemories" to isEmptyState
                        )
                    )
                }
            }

        // On full success with items, content is shown, and the grid jumps to the top only when
        // the count grew since a prior non-empty load: 20 then 23 scrolls, while a first load with
        // lastAlbumCount 0 does not. Zero items with both ends of pagination reached arms the
        // empty state.
        albumsLoadStateListener = { state: CombinedLoadStates ->
            logVerbose(TAG, "adapter size = ${adapter.itemCount} state = $state")
            if (state.isAllSuccess()) {
                if (adapter.itemCount > 0) {
                    setViewState(State.NOT_EMPTY)
                    if (lastAlbumCount > 0 && adapter.itemCount > lastAlbumCount)
                        albumsLayoutManager?.scrollToPositionWithOffset(0, 0)
                    lastAlbumCount = adapter.itemCount
                } else if (state.prepend.endOfPaginationReached && state.append.endOfPaginationReached) {
                    isEmptyStateReady = true
                    updateEmptyState()
                }

                scrollToTopIfNeeded()
            }
            if (state.refresh is LoadState.Error) {
                TAG
                setViewState(State.ERROR)
            }
        }
        adapter.addLoadStateListener(albumsLoadStateListener!!)
        // Each new paging emission replaces the data submitted earlier.
        viewLifecycleOwner.collectLatestWhenStarted(rootVM.albumsFlow) { pagingData ->
            adapter.submitData(pagingData)
        }

        // The memories listener and flow are attached only when isEmptyState is true; otherwise
        // this method gives the memories row no data.
        if (isEmptyState) {

        memoriesLoadStateListener = { state: CombinedLoadStates ->
            logVerbose(
                TAG,
                "memoriesAdapter size = ${memoriesAdapter.itemCount} state = $state"
            )
            if (state.isAllSuccess()) {
                // The memories section is hidden whenever that adapter has no items.
                requireView().findViewById<ConstraintLayout>(R.id.memories).setVisibleOrGone(
                    memoriesAdapter.itemCount > 0
                )
                if (memoriesAdapter.itemCount > 0) {
                    setViewState(State.NOT_EMPTY)
                    // The post defers the scroll to the first memory until the list has laid out
                    // the new items.
                    lifecycleScope.launch(Dispatchers.IO) {
                        view?.findViewById<RecyclerView>(R.id.memories_rv)
                            ?.post {
                                view?.findViewById<RecyclerView>(R.id.memories_rv)
                                    ?.scrollToPosition(0)
                            }
                    }
                } else {
                    // This sets EMPTY only if the albums list is also empty and its empty state
                    // has been armed.
                    updateEmptyState()
                }
            }
            if (state.refresh is LoadState.Error) {
                TAG
                logVerbose(TAG, "memoriesAdapter refresh error ${state.refresh}")
            }
        }
        memoriesAdapter.addLoadStateListener(memoriesLoadStateListener!!)
        viewLifecycleOwner.collectLatestWhenStarted(rootVM.shortMemoriesFlow) { pagingData ->
            memoriesAdapter.submitData(pagingData)
        }

        }

        // The overlay shows while PhotosHelper reports busy.
        viewLifecycleOwner.collectLatestWhenStarted(PhotosHelper.busyState) { busy ->
            view?.findViewById<View>(R.id.disable_view)?.setVisibleOrGone(busy)
        }
        viewLifecycleOwner.collectLatestWhenStarted(PhotosHelper.swipeToRefreshEnabled) { swipeToRefreshEnabled ->
            view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isEnabled =
                swipeToRefreshEnabled
        }
        // getContentIfNotHandled yields the id only on the first read, so collecting again does
        // not reopen the same album.
        viewLifecycleOwner.collectLatestWhenStarted(App.instance.seasonAlbumId) { albumId ->
            albumId.getContentIfNotHandled()?.let { tryToOpenSeasonAlbumById(it) }
        }
    }

    /**
     * Recomputes the floating button's position whenever the bottom navigation moves.
     */
    private val bottomNavOffsetListener: (Float) -> Unit = {
        view?.findViewById<ShapeableImageView>(R.id.albums_fab)?.translationY =
            fabTranslation
    }

    /**
     * Every resume refreshes the albums.
     */
    override fun onResume() {
        super.onResume()
        onPullToRefresh()
    }

    /**
     * Season albums are reloaded after the albums refresh, and only when isEmptyState is true;
     * onRefreshFinished runs once the last step in the chain completes.
     */
    override fun onPullToRefresh() {
        PhotosHelper.refreshAlbums(rootVM.albums) {
            if (isEmptyState) {
                PhotosHelper.reloadSeasonAlbums { onRefreshFinished() }
            } else {
                onRefreshFinished()
            }
        }
    }

    /**
     * Looks up an album by id and opens it on the main thread, where navigation happens; a null
     * item or an error is only logged.
     */
    fun tryToOpenSeasonAlbumById(albumId: String) {
        openAlbumObserver?.dispose()
        openAlbumObserver = rootVM.albums.getAlbumItem(albumId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ item ->
                if (item != null) openAlbum(item)
                else logVerbose(TAG, "Season album $albumId is not available")
            }, {
                logVerbose(TAG, "Season album $albumId is not available")
            })
    }

    /**
     * Stores the offset, then repositions the floating button.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        scrollOffset = verticalOffset
        view?.findViewById<ShapeableImageView>(R.id.albums_fab)?.translationY = fabTranslation
    }

    /**
     * isAdded guards against calls after the fragment is detached; the post lets pending layout
     * finish before scrolling.
     */
    fun scrollToTopIfNeeded() {
        if (isScrollPending && isAdded) {
            if (state == State.NOT_EMPTY) {
                view?.findViewById<RecyclerView>(R.id.albums_rv)
                    ?.post {
                        view?.findViewById<RecyclerView>(R.id.albums_rv)?.scrollToPosition(0)
                    }
            } else {
                setBottomNavVisible(this)
            }
        }
    }

    /**
     * launchWhenResumed holds the reset until the fragment is resumed, so a callback that arrives
     * while paused still clears the spinner later.
     */
    fun onRefreshFinished() {
        lifecycleScope.launchWhenResumed {
            isRefreshing = false
            view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
        }
    }

    /**
     * Closes any progress dialog before navigating with the chosen album.
     */
    fun openAlbum(item: AlbumItem) {
        hideProgressDialog()
        findNavController().navigate(R.id.fragment_open_album, bundleOf("album_item" to item), null)
    }

    /**
     * Each state shows exactly one of the error, content and empty panels; the progress indicator
     * appears only for LOADING.
     */
    private fun setViewState(
        state: State
    ) {
        this.state = state

        view?.findViewById<ScrollView>(R.id.error_message)?.setVisibleOrGone(state == State.ERROR)

        if (state == State.LOADING) {
            view?.findViewById<ContentLoadingProgressBar>(R.id.albums_update_indicator)?.alpha = 1f
            view?.findViewById<ContentLoadingProgressBar>(R.id.albums_update_indicator)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<ContentLoadingProgressBar>(R.id.albums_update_indicator)?.alpha = 0f
            view?.findViewById<ContentLoadingProgressBar>(R.id.albums_update_indicator)?.hide()
        }

        view?.findViewById<FrameLayout>(R.id.albums_content)?.setVisibleOrGone(state == State.NOT_EMPTY)
        view?.findViewById<LinearLayoutCompat>(R.id.albums_empty)?.setVisibleOrGone(state == State.EMPTY)

        // The create button is wired only when the empty panel is shown.
        if (state == State.EMPTY) {
            view?.findViewById<AppCompatButton>(R.id.create_album_btn)?.setOnClickListener {
                findNavController().navigate(R.id.fragment_create_albums)
            }
        }
    }

    /**
     * A rotation changes spanCount, so image size and grid layout are rebuilt.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setupAlbumsLayout(view?.findViewById(R.id.albums_rv))
    }

    /**
     * Scrolls the nested view by minus scrollOffset, which with an offset of -120 is scrollBy(0,
     * 120); at the bottom edge, where scrollY equals child height minus view height, the scroll
     * waits for the next pre-draw.
     */
    override fun onActionModeStarted() {
        super.onActionModeStarted()

        view?.findViewById<NestedScrollView>(R.id.nested_scroll_view)?.apply {
            if (isNestedScrollingEnabled) {
                if (scrollY != getChildAt(0).measuredHeight - measuredHeight) {
                    scrollBy(0, -scrollOffset)
                } else {
                    doOnPreDraw { scrollBy(0, -scrollOffset) }
                }
            }
        }

        // The floating button is hidden, and the action buttons appear shifted down by the app bar
        // height.
        view?.findViewById<ShapeableImageView>(R.id.albums_fab)
            ?.setVisibleOrGone(false)

        view?.findViewById<LinearLayoutCompat>(R.id.photos_action_btns)
            ?.apply {
                setVisibleOrGone(true)
                translationY = getAppBarHeight.toFloat()
            }
    }

    /**
     * Hides the action buttons and ends multiple choice in both lists.
     */
    override fun onActionModeDismissed() {
        super.onActionModeDismissed()

        view?.findViewById<LinearLayoutCompat>(R.id.photos_action_btns)
            ?.setVisibleOrGone(false)
        albumsInteraction?.setMultipleChoiceMode(false)
        memoriesInteraction?.setMultipleChoiceMode(false)

        // Posted, so the FAB comes back after the action mode's own layout work has run.
        view?.post {
            view?.findViewById<ShapeableImageView>(R.id.albums_fab)?.setVisibleOrGone(true)
        }
    }

    /**
     * Removes every listener added in onViewReady, because the fragment-scoped adapters outlive
     * the view; the super call comes last.
     */
    override fun onDestroyView() {
        isEmptyStateReady = false
        appbarLayout?.removeOnOffsetChangedListener(this)
        bottomNavBehavior?.removeOffsetChangeListener(bottomNavOffsetListener)
        albumsLoadStateListener?.let { adapter.removeLoadStateListener(it) }
        albumsLoadStateListener = null
        memoriesLoadStateListener?.let { memoriesAdapter.removeLoadStateListener(it) }
        memoriesLoadStateListener = null
        openAlbumObserver?.dispose()
        albumsLayoutManager = null
        super.onDestroyView()
    }


    /**
     * 4 columns in landscape, otherwise 2, including when there is no context.
     */
    private val spanCount: Int get() = if (context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) 4 else 2
    /**
     * Needs bottomNavBehavior to be non-null. Example: status bar 60, app bar 150, scrollOffset
     * -50 and bottom offset 30 give -(60 + 150 - 50 - 30) = -130.
     */
    private val fabTranslation: Float
        get() = -(statusBarHeight + getAppBarHeight + scrollOffset - bottomNavBehavior!!.offset)

    /**
     * Image size is set before the new layout manager is attached; a null RecyclerView still
     * updates albumsLayoutManager but attaches nothing.
     */
    private fun setupAlbumsLayout(albumsRv: RecyclerView?) {
        adapter.imageSize = PhotosHelper.calcAlbumItemWidth(spanCount)

        albumsLayoutManager = GridLayoutManager(requireContext(), spanCount)
        albumsRv?.layoutManager = albumsLayoutManager
    }

    /**
     * EMPTY needs the armed flag, no items in either adapter, and the PhotosHelper loaded flag
     * that matches isEmptyState.
     */
    fun updateEmptyState() {
        if (isEmptyStateReady && adapter.itemCount == 0 && memoriesAdapter.itemCount == 0) {
            if ((isEmptyState && PhotosHelper.isAlbumsLoaded) || (!isEmptyState && PhotosHelper.isFamilyAlbumsLoaded)) {
                setViewState(State.EMPTY)
            }
        }
    }

    /**
     * Acts only once the shared selection map is empty.
     */
    private fun clearSelectionState() {
        if (selectedAlbumItems.size == 0) {
            setActionMode(false)
            albumsInteraction?.setMultipleChoiceMode(false)
            memoriesInteraction?.setMultipleChoiceMode(false)
        }
    }
}
