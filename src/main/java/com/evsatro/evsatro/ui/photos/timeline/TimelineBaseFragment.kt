package com.evsatro.evsatro.ui.photos.timeline

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.GridLayoutManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.timeline.Timeline
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.photos.utils.TimelineType
import preview.PreviewFragmentArgs
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.telkomsigma.mobilecloudbisnis.R
import app.timeline.StickyHeaderDecoration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Photo grid of a timeline with month headers and multiple choice. Subclasses pick the photos
 * (photosFlow) and react to the data, state and selection callbacks.
 */
abstract class TimelineBaseFragment : PhotosBaseFragment(), ItemInteractionController.SelectionListener {

    companion object {
        const val SPAN_COUNT = 4
    }

    override val stubLayoutRes: Int = R.layout.fragment_timeline

    /** Null leaves the header decoration off, like false. */
    open val stickyHeaderEnabled: Boolean? = false

    /** When set, a back press calls it instead of the default navigation. */
    open val onBackPressedCallback: (() -> Unit)? = null

    /** The timeline the grid shows and refreshes: the personal or family one by default. */
    open val timeline: Timeline
        get() = rootVM.timeline

    /** The photos the grid shows. */
    open val photosFlow: Flow<PagingData<PhotoItem>>
        get() = rootVM.timelineFlow

    val adapter = TimelineAdapter()
    private var loadStateListener: ((CombinedLoadStates) -> Unit)? = null
    var gridLayoutManager: GridLayoutManager? = null
    var itemInteractionController: ItemInteractionController? = null

    /** Null until the first load state arrives. */
    var state: State? = null
        private set

    open fun onDataChanged() {}

    /** Called with the new state and the one before it (LOADING at first). */
    open fun onStateChanged(state: State?, current: State) {}

    open fun onSelectionModeChanged(enabled: Boolean) {}

    open fun onSelectedCountChanged(count: Int) {}

    fun navViewModel() = navActivityViewModel

    /** The personal timeline tab, as opposed to the family collection. */
    fun isTimelineTabSelected(): Boolean = rootVM.isPersonalInstance()

    fun withNavController(block: NavController.() -> Unit) {
        if (isAdded) findNavController().block()
    }

    fun withFragment(block: TimelineBaseFragment.() -> Unit) {
        if (isAdded) block()
    }

    /** Navigates unless the current destination has no such action. */
    fun NavController.navigateSafe(resId: Int) {
        if (currentDestination?.getAction(resId) != null || graph.findNode(resId) != null) navigate(resId)
    }

    fun showDialog(titleRes: Int, messageRes: Int) {
        AlertDialog.Builder(requireContext())
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        onBackPressedCallback?.let { callback ->
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() = callback()
                })
        }
        val recycler = view.findViewById<StickyRecyclerView>(R.id.recycler_view)
        val controller = ItemInteractionController(this, adapter)
        itemInteractionController = controller
        adapter.interactionController = controller
        adapter.spanCount = SPAN_COUNT
        adapter.itemWidth = PhotosHelper.calcPhotoItemWidth(SPAN_COUNT)
        // Month headers take the whole row.
        val layoutManager = GridLayoutManager(requireContext(), SPAN_COUNT).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int =
                    if (adapter.isHeaderPosition(position)) SPAN_COUNT else 1
            }
        }
        gridLayoutManager = layoutManager
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter
        if (stickyHeaderEnabled == true) {
            val decoration = StickyHeaderDecoration(adapter)
            recycler.stickyHeader = decoration
            recycler.addItemDecoration(decoration)
        }

        val listener: (CombinedLoadStates) -> Unit = { loadStates ->
            val newState = when {
                loadStates.refresh is LoadState.Loading -> State.LOADING
                loadStates.refresh is LoadState.Error -> State.ERROR
                adapter.itemCount == 0 -> State.EMPTY
                else -> State.NOT_EMPTY
            }
            val previous = state ?: State.LOADING
            if (newState != state) {
                state = newState
                onStateChanged(newState, previous)
            }
            onDataChanged()
        }
        loadStateListener = listener
        adapter.addLoadStateListener(listener)
        viewLifecycleOwner.lifecycleScope.launch {
            photosFlow.collectLatest { data ->
                adapter.submitData(PhotosHelper.insertSeparators(data))
            }
        }
    }

    override fun onPullToRefresh() {
        PhotosHelper.reloadTimeline(timeline) {
            view?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refresh_layout)
                ?.isRefreshing = false
        }
    }

    // Selection

    override fun onSelectionChanged(selected: Boolean, position: Int, item: Any?, id: Any?) {
        val photo = item as? PhotoItem
        if (photo != null && photo.id != 0L) {
            if (selected) selectedPhotoItems[photo.id] = photo else selectedPhotoItems.remove(photo.id)
        }
        onSelectedCountChanged(itemInteractionController?.getSelectedCount() ?: 0)
    }

    override fun onItemClick(view: View?, position: Int, item: Any?, id: Any?) {
        val photo = item as? PhotoItem ?: return
        if (photo.id == 0L) return
        findNavController().navigate(
            R.id.fragment_preview,
            PreviewFragmentArgs(
                photoItem = photo, photoPosition = position, timelineType = TimelineType.NOT_FILTERED
            ).toBundle()
        )
    }

    override fun onMultipleChoiceModeChanged(enabled: Boolean) {
        // Entering selection drops what an earlier one left. Leaving it keeps the photos for the screen
        // that an action opens, which ends the action mode as it starts (the album picker adds them).
        if (enabled) selectedPhotoItems.clear()
        adapter.notifyDataSetChanged()
        onSelectionModeChanged(enabled)
    }

    override fun onDestroyView() {
        loadStateListener?.let { adapter.removeLoadStateListener(it) }
        loadStateListener = null
        gridLayoutManager = null
        itemInteractionController = null
        super.onDestroyView()
    }
}
