/*
 * Shows the memories albums as a paged list in a fragment and turns the adapter's paging load
 * states into one screen state: loading, content, error, or a return to the previous screen when
 * the list is empty. Album pages come from rootVM.memoriesFlow and are sent to a single adapter
 * that lives as long as the fragment. An ItemInteractionController handles clicks and
 * multi-selection, and fills selectedAlbumItems for the share and more buttons. The app bar offset
 * is recorded so the list can be scrolled back when the action mode starts or ends.
 */
package com.evsatro.evsatro.ui.photos.albums

import albums.MemoriesAdapter
import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.fragment.findNavController
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.photos.share.ShareLinkHelper
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.ItemInteractionController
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
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Listens to the app bar offset so that scrollOffset always holds the latest value.
 */
class MemoriesFragment : PhotosBaseFragment(), AppBarLayout.OnOffsetChangedListener {

    override val stubLayoutRes: Int = R.layout.fragment_memories
    override val showsToolbar = true
    override val toolbarLayoutRes = R.layout.toolbar_title_back
    /**
     * The same lambda instance is added in onViewReady and removed in onDestroyView, because
     * removal matches by reference.
     */
    private val bottomNavOffsetListener: ((Float) -> Unit) = {}

    private var interactionController: ItemInteractionController? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Holds the value last passed to updateState; the load state listener reads it to decide
     * whether to scroll to the top or show the bottom navigation.
     */
    private var state = State.LOADING
    /**
     * AppBarLayout offsets run from 0 down to minus the collapsible height, so this is zero or
     * negative.
     */
    private var scrollOffset = 0
    /**
     * Zero means no successful load has produced items yet, which the load state listener treats
     * as the first load.
     */
    private var lastItemCount = 0
    private var loadStateListener: ((CombinedLoadStates) -> Unit)? = null

    /**
     * Lazy and tied to the fragment rather than to its view, so the loaded pages survive when the
     * view is recreated.
     */
    private val adapterLazy by lazy {
        MemoriesAdapter().apply { fixedWidth = false }
    }

    fun getMemoriesAdapter(): MemoriesAdapter = adapterLazy

    /**
     * Removes every listener that onViewReady registered, so a later view does not end up with
     * duplicate callbacks.
     */
    override fun onDestroyView() {
        appbarLayout?.removeOnOffsetChangedListener(this)
        bottomNavBehavior?.removeOffsetChangeListener(bottomNavOffsetListener)
        loadStateListener?.let { getMemoriesAdapter().removeLoadStateListener(it) }
        loadStateListener = null
        layoutManager = null
        super.onDestroyView()
    }

    /**
     * When the last row is visible and the bottom navigation is hidden, the list is scrolled by
     * the app bar height after the next layout pass. Otherwise it is scrolled by the negated app
     * bar offset; for example, an offset of -48 scrolls the list 48 px.
     */
    override fun onActionModeStarted() {
        super.onActionModeStarted()
        val recyclerView = view?.findViewById<RecyclerView>(R.id.memories_rv)
        if (recyclerView != null && recyclerView.isNestedScrollingEnabled) {
            val lastVisibleItemPosition = layoutManager?.findLastVisibleItemPosition()
            if (!bottomNavBehavior!!.visible &&
                lastVisibleItemPosition == recyclerView.adapter!!.itemCount - 1
            ) {
                // похоже, что это последний видимый элемент
                recyclerView.doOnPreDraw { recyclerView.scrollBy(0, getAppBarHeight) }
            } else {
                recyclerView.scrollBy(0, -scrollOffset)
            }
        }
        // The action buttons are shown pushed down by the app bar height.
        view?.findViewById<LinearLayoutCompat>(R.id.photos_action_btns)?.let {
            it.setVisibleOrGone(true)
            it.translationY = getAppBarHeight.toFloat()
        }
    }

    /**
     * Reverses onActionModeStarted: hides the buttons, scrolls by the negated offset again, and
     * ends multi-selection.
     */
    override fun onActionModeDismissed() {
        super.onActionModeDismissed()

        view?.findViewById<LinearLayoutCompat>(R.id.photos_action_btns)?.setVisibleOrGone(false)
        view?.findViewById<RecyclerView>(R.id.memories_rv)?.scrollBy(0, -scrollOffset)

        interactionController?.setMultipleChoiceMode(false)
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<View>(R.id.toolbar_back)
            .setOnClickListener { navigateBackSafely() }
        toolbar.findViewById<AppCompatTextView>(R.id.toolbar_title)
            .setText(R.string.l_albums_memories)
    }

    /**
     * The order of these steps matters: the adapter is sized and attached, then the controller is
     * linked to it, and only then do the load state listener and data collection begin.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        appbarLayout?.addOnOffsetChangedListener(this)
        bottomNavBehavior?.addOffsetChangeListener(bottomNavOffsetListener)
        // Stops two fingers from touching two rows at once.
        requireView().findViewById<RecyclerView>(R.id.memories_rv).setMotionEventSplittingEnabled(false)
        requireView().findViewById<RecyclerView>(R.id.memories_rv).layoutManager =
            LinearLayoutManager(requireActivity(), LinearLayoutManager.HORIZONTAL, false)

        with(requireView().findViewById<RecyclerView>(R.id.memories_rv)) {
            setHasFixedSize(true)
            with(getMemoriesAdapter()) {
                // Uses 4 columns in landscape and 2 otherwise, so itemSize is the album width for
                // that column count.
                val span = if (this@MemoriesFragment.context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) 4 else 2
                itemSize = PhotosHelper.calcAlbumItemWidth(span)
            }
            adapter = getMemoriesAdapter()
        }.also { updateState(if (getMemoriesAdapter().itemCount > 0) State.NOT_EMPTY else State.LOADING) }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.memories_rv)

        // This vertical manager replaces the horizontal one set above. Only this one is stored in
        // layoutManager, which the scroll calls use.
        layoutManager = LinearLayoutManager(requireContext())
        recyclerView?.layoutManager = layoutManager

        val multipleChoiceModeListener = object : ItemInteractionController.SelectionListener {
            override fun onMultipleChoiceModeChanged(multipleChoiceMode: Boolean) {
                if (multipleChoiceMode) {
                    // Entering multi-selection starts with an empty selection map.
                    selectedAlbumItems.clear()
                }
                setActionMode(multipleChoiceMode)
            }

            override fun onSelectionChanged(isSelected: Boolean, position: Int, data: Any?, key: Any?) {
                // Keys are Strings and data is an AlbumItem; the map changes only while the action
                // mode is on.
                if (hasActionMode && position >= 0) {
                    if (isSelected) this@MemoriesFragment.selectedAlbumItems[key as String] = data as AlbumItem
                    else this@MemoriesFragment.selectedAlbumItems.remove(key as String)
                    updateActionModeTitle(this@MemoriesFragment.interactionController!!.getSelectedCount())

                    val btnShare = requireView().findViewById<AppCompatImageView>(R.id.action_btn_share)
                    // Share is shown only when public links are enabled, exactly one album is
                    // selected, and the album from this callback is not shared yet.
                    btnShare.setVisibleOrGone(
                        Prefs.isPublicLinksEnabled()
                                && this@MemoriesFragment.interactionController!!.getSelectedCount() == 1
                                && !(data as AlbumItem).isShared
                    )
                    val btnMore = requireView().findViewById<AppCompatImageView>(R.id.action_btn_more)
                    val params = btnMore.layoutParams as LinearLayoutCompat.LayoutParams
                    // When the share button is hidden, the more button gets a 16 dp end margin, so
                    // it keeps the spacing it would otherwise have.
                    params.marginEnd = if (!btnShare.isVisible()) dpToPx(16) else 0
                    requireView().findViewById<AppCompatImageView>(R.id.action_btn_more)
                        .layoutParams = params
                }
            }

            override fun onItemClick(view: View?, position: Int, data: Any?, key: Any?) {
                // The event name depends on whether rootVM.albums is the same instance as
                // PhotoManager.albums.
                AnalyticsTracker.logEvent(
                    null,
                    if (rootVM.albums === PhotoManager.albums) "photos_album_click" else "familycloud_album_click"
                )
                val item = data as AlbumItem
                findNavController().navigate(
                    R.id.fragment_open_album,
                    bundleOf("album_item" to item)
                )
            }
        }
        // Caching the selection data lets onSelectionChanged receive each AlbumItem.
        interactionController = ItemInteractionController(
            listener = multipleChoiceModeListener,
            adapter = getMemoriesAdapter(),
            cacheSelectionData = true
        )
        getMemoriesAdapter()
            .apply { interactionController = this@MemoriesFragment.interactionController }

        with(requireView()) {
            findViewById<AppCompatImageView>(R.id.action_btn_more)
                .setOnClickListener { findNavController().navigate(R.id.fragment_albums_actions) }
            findViewById<AppCompatImageView>(R.id.action_btn_share)
                .setOnClickListener {
                    // Only the first selected album, in map order, gets a link.
                    selectedAlbumItems.values.firstOrNull()?.let {
                        ShareLinkHelper.openAlbumCreateLink(findNavController(), it, false)
                    }
                }
        }

        // firstLoad is read before lastItemCount is updated. If the count grows from 10 to 12
        // after an earlier load, the list jumps back to the top.
        val listener: (CombinedLoadStates) -> Unit = {
            logVerbose(TAG, "size = ${getMemoriesAdapter().itemCount} state = $it")
            val firstLoad = lastItemCount == 0
            if (it.isAllSuccess()) {
                if (getMemoriesAdapter().itemCount > 0) {
                    updateState(State.NOT_EMPTY)
                    if (lastItemCount > 0 && getMemoriesAdapter().itemCount > lastItemCount) {
                        layoutManager?.scrollToPositionWithOffset(0, 0)
                    }
                    lastItemCount = getMemoriesAdapter().itemCount
                } else if (it.prepend.endOfPaginationReached && it.append.endOfPaginationReached) {
                    updateState(State.EMPTY)
                }
                if (state == State.NOT_EMPTY) {
                    // On the first load with items, the scroll to the top is posted until after
                    // layout. The bottom navigation behavior is turned off during the scroll so it
                    // does not react to it.
                    if (firstLoad) this@MemoriesFragment.view?.findViewById<RecyclerView>(R.id.memories_rv)?.post {
                        bottomNavBehavior?.enabled = false
                        layoutManager?.scrollToPositionWithOffset(0, 0)
                        bottomNavBehavior?.enabled = true
                    }
                } else {
                    // When there is no content, the bottom navigation is forced to show.
                    setBottomNavVisible(this@MemoriesFragment)
                }
            }
            val refreshState = it.refresh
            if (refreshState is LoadState.Error) {
                // A failed refresh is shown through State.ERROR.
                updateState(State.ERROR)
            }
        }
        // Kept so that onDestroyView can remove this exact listener.
        loadStateListener = listener
        getMemoriesAdapter().addLoadStateListener(listener)

        with(rootVM) {
            val data = memoriesFlow
            val owner = viewLifecycleOwner
            // Collection runs only while the view is started. collectLatest cancels the previous
            // submitData when a new PagingData arrives.
            owner.lifecycleScope.launch {
                owner.whenStarted {
                    data.collectLatest { getMemoriesAdapter().submitData(it) }
                }
            }
        }
    }

    /**
     * Albums are reloaded each time the fragment resumes, not only on a swipe.
     */
    override fun onResume() {
        super.onResume()
        onPullToRefresh()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, offset: Int) {
        scrollOffset = offset
    }

    /**
     * A fresh vertical manager is set, and the field is updated so the scroll calls use it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val recyclerView = view?.findViewById<RecyclerView>(R.id.memories_rv)
        layoutManager = LinearLayoutManager(requireContext())
        recyclerView?.layoutManager = layoutManager
    }

    override fun onPullToRefresh() {
        // The refresh spinner is stopped only when the fragment is resumed, so the callback does
        // not touch the view while the fragment is in the background.
        PhotosHelper.reloadSeasonAlbums {
            lifecycleScope.launchWhenResumed {
                view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                    ?.isRefreshing = false
            }
        }
    }

    /**
     * Exactly one of the error view, the progress indicator and the content is shown for each
     * state. The empty view stays hidden in every case.
     */
    private fun updateState(state: State) {
        this.state = state
        view?.findViewById<ScrollView>(R.id.error_message)
            ?.setVisibleOrGone(state == State.ERROR)
        when (state) {
            State.LOADING -> {
                view?.findViewById<ContentLoadingProgressBar>(
                    R.id.albums_update_indicator
                )?.alpha = 1F
                view?.findViewById<ContentLoadingProgressBar>(
                    R.id.albums_update_indicator
                )
                    ?.visibility = View.VISIBLE
            }
            else -> {
                view
                    ?.findViewById<ContentLoadingProgressBar>(R.id.albums_update_indicator)?.alpha = 0F
                view
                    ?.findViewById<ContentLoadingProgressBar>(R.id.albums_update_indicator)?.hide()
            }
        }
        view?.findViewById<ConstraintLayout>(R.id.albums_content)
            ?.setVisibleOrGone(state == State.NOT_EMPTY)
        view?.findViewById<LinearLayoutCompat>(R.id.albums_empty)
            ?.setVisibleOrGone(false)
        // An empty memories list closes the screen instead of showing an empty view.
        if (state == State.EMPTY) {
            navigateBackSafely()
        }
    }
}
