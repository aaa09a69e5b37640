/*
 * Displays search results, or the trash timeline when the search state is Idle, as an albums list
 * above a paged photo grid with sticky headers, a fast scroller and year labels. setFragment
 * observes the fragment's search state and lays out the albums list for each mode. setAlbumsData
 * and setTimelineData hand PagingData to the adapters, whose load-state listeners move `state`
 * between LOADING, EMPTY and NOT_EMPTY. The `state` setter toggles the indicator, content and
 * empty views and the action buttons. Span changes flow through setupSpanSize into item widths,
 * the span lookup and the year-label weights. Most methods dereference `fragment` with !!, so they
 * need setFragment first and must not run after detachFragment.
 */
package com.evsatro.evsatro.ui.photos.search

import com.evsatro.evsatro.ui.BaseFragment
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import albums.AlbumsAdapter
import app.callbacks.ClickHandler2
import app.timeline.FloatHolder
import app.timeline.PhotoGridItemDecoration
import app.timeline.StickyHeaderDecoration
import app.ui.shared.ScrollInfo
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.cleaner.CleanerClickListener
import com.evsatro.evsatro.ui.photos.timeline.StickyRecyclerView
import com.evsatro.evsatro.ui.photos.timeline.TimelineAdapter
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.isAllSuccess
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.dto.YearSectionInfo
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import search.SearchItemInteractionListener
import search.SearchResultsAdapterObserver
import search.SearchResultsListener
import search.SearchUiState
import grid.SpanChangeDetector
import java.util.Calendar

/**
 * All child views are looked up once in init from photos_search_layout; the adapters and
 * controllers are built lazily on first access and rebuilt after reset.
 */
class SearchResultsView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs, 0) {

    /**
     * These are nullable, but init dereferences timelineRecycler, albumsRecycler, actionBtnMore
     * and actionBtnShare with !!, so the layout must contain those ids.
     */
    val albumsTitle: View?
    val photosTitle: View?
    val timelineRecycler: StickyRecyclerView?
    val albumsRecycler: RecyclerView?

    private val yearsLayout: FrameLayout?
    val updateIndicator: ContentLoadingProgressBar?
    val searchContent: View?
    val searchEmpty: View?
    val trashEmpty: View?

    val photosActionButtons: View?
    val actionBtnMore: View?
    val actionBtnShare: View?

    @set:JvmName("assignFragment")
    var fragment: SearchFragment? = null
    /**
     * The JVM setter of `fragment` is renamed because setFragment(SearchFragment) would otherwise
     * have the same JVM signature. The renamed setter only stores the reference, while setFragment
     * also registers the state observer.
     */
    val hostFragment: SearchFragment? get() = fragment

    /**
     * These are backing fields for the lazy getters below. reset nulls the two adapter fields so
     * the next read builds fresh adapters, while the layout manager and span detector live as long
     * as the view.
     */
    private var _timelineLayoutManager: GridLayoutManager? = null
    private var _spanChangeDetector: SpanChangeDetector? = null
    private var _timelineAdapter: TimelineAdapter? = null
    private var _albumsAdapter: AlbumsAdapter? = null

    /**
     * timelineController is created inside the timelineAdapter getter. albumsController is
     * replaced on every All or albums-Loading emission in setFragment. itemController and
     * interactionController only alias these two.
     */
    private var timelineController: ItemInteractionController? = null
    var albumsController: ItemInteractionController? = null
    val itemController: ItemInteractionController? get() = timelineController
    val interactionController: ItemInteractionController? get() = albumsController

    /**
     * yearsObserver disposes itself after its first emission, and sectionPhotosDisposable is
     * replaced on each section tap, so each holds at most one live subscription.
     */
    private var yearsObserver: Disposable? = null
    private var sectionPhotosDisposable: Disposable? = null
    /**
     * This flag stays false until year sections arrive. Until then computeYearsInfo recalculates
     * weights but does not draw labels.
     */
    private var needsYearsRefresh: Boolean = false
    /**
     * yearsInfo holds one FloatHolder per year, whose scale is the number of grid rows that year's
     * months take. yearsTotalWeight is the sum of those scales and divides the scroller height
     * among the labels.
     */
    private var yearSections: List<YearSectionInfo>? = null
    private val yearsInfo: MutableList<FloatHolder> by lazy { mutableListOf() }
    private var yearsTotalWeight: Float = 0F
    /**
     * yearItemHeight is both the label height and the minimum vertical gap between two labels. A
     * label closer than this to the next one is removed.
     */
    private val yearItemHeight: Int by lazy { dpToPx(24) }
    private val yearsLayoutTopMargin: Int by lazy { dpToPx(35) }
    /**
     * The mutex serializes computeYearsInfo runs, so two launches never clear and refill
     * yearsInfo, yearsTotalWeight or the shared calendar at the same time.
     */
    private val mutex = Mutex()
    private val calendar: Calendar by lazy { Calendar.getInstance() }

    /**
     * lastTimelineCount snapshots the item count before each timeline submission, and
     * resumeYearsObserver compares against it. The ItemCount fields are zeroed on every submission
     * and set again only by a successful non-empty load. The Pending flags keep the load-state
     * listeners idle until some data has been submitted.
     */
    private var lastTimelineCount = 0
    private var timelineItemCount = 0
    private var timelineUpdatePending = false
    private var albumsItemCount = 0
    private var albumsUpdatePending = false

    /**
     * In All mode the view reaches NOT_EMPTY only after both flags are true, whichever list
     * finishes loading last.
     */
    private var albumsLoaded = false
    private var timelineLoaded = false

    /**
     * When this is false, an empty load does not show the empty view. It shows suggestions if an
     * earlier load had items, and otherwise stays LOADING.
     */
    var canShowEmptyState = true

    var state: State = State.LOADING
        set(value) {
            logVerbose("SearchResultsView", "set state = $value")

            // Returning on an equal value means restoreScrollPosition is posted only on a real
            // transition into NOT_EMPTY.
            if (field == value) return
            updateIndicator?.setVisibleOrGone(value == State.LOADING)
            searchContent?.setVisibleOrGone(value == State.NOT_EMPTY)
            val searchState = fragment?.rootVM?.searchStateData?.value
            // An Idle search means the trash timeline is being shown. Example: state EMPTY with
            // Idle shows trashEmpty and hides searchEmpty, while EMPTY with Results does the
            // reverse.
            searchEmpty?.setVisibleOrGone(value == State.EMPTY && searchState != SearchUiState.Idle)
            trashEmpty?.setVisibleOrGone(value == State.EMPTY && searchState == SearchUiState.Idle)

            // `field` still holds the previous state here because the assignment comes afterwards.
            // Posting delays the restore until after this change, when the content view is already
            // visible.
            if (value == State.NOT_EMPTY && field != State.NOT_EMPTY) {
                timelineRecycler?.post {
                    restoreScrollPosition()
                }
            }
            field = value

            // This needs a non-null fragment whenever the trash empty view is visible. The
            // subtitle text depends on whether the instance is personal or family.
            if (trashEmpty != null && trashEmpty.isVisible()) {
                val title = trashEmpty.findViewById<View>(R.id.trash_empty_subtitle) as TextView
                title.setText(
                    if (fragment!!.rootVM.instanceTypeLazy.value == PhotosHelper.PhotosInstanceType.PERSONAL) {
                        R.string.l_photos_trashEmpty_subtitle_personal
                    } else {
                        R.string.l_photos_trashEmpty_subtitle_family
                    }
                )
            }
            // This runs after the field is updated, so the button logic reads the new state.
            updateViewVisibility()
        }

    /**
     * PREVENT_WHEN_EMPTY makes the RecyclerView hold back saved scroll state until the adapter has
     * items. Album images are sized for a two-column grid.
     */
    val albumsAdapter: AlbumsAdapter?
        get() {
            if (_albumsAdapter == null) {
                _albumsAdapter = AlbumsAdapter().also {
                    it.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
                    it.imageSize = PhotosHelper.calcAlbumItemWidth(2)
                }
            }

            return _albumsAdapter
        }

    /**
     * The detector is built on first read, which happens in init through timelineLayoutManager,
     * and it needs timelineRecycler. It is started and enabled right away, and its callback sends
     * every later span change to setupSpanSize.
     */
    private val spanChangeDetector: SpanChangeDetector?
        get() {
            if (_spanChangeDetector == null) {
                SpanChangeDetector(context, timelineRecycler!!) { spanCount -> setupSpanSize(spanCount) }
                    .also {
                        it.start()
                        it.enabled = true
                        _spanChangeDetector = it
                    }
            }

            return _spanChangeDetector
        }

    val timelineLayoutManager: GridLayoutManager?
        get() {
            if (_timelineLayoutManager == null) {
                // The grid starts with the detector's current span count. setupSpanSize updates it
                // afterwards.
                _timelineLayoutManager = GridLayoutManager(context, spanChangeDetector!!.spanCount)
            }

            return _timelineLayoutManager
        }

    /**
     * The first read builds the adapter and wires up the recycler, the sticky header, the data
     * observer, the selection controller, section taps, the spans and the load-state listener.
     */
    val timelineAdapter: TimelineAdapter?
        get() {
            if (_timelineAdapter == null) {
                // The backing field is set before anything else reads timelineAdapter. Nested
                // reads below therefore return this instance and do not re-enter the block.
                _timelineAdapter = TimelineAdapter().also {
                    it.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
                }
                val recycler = timelineRecycler!!
                recycler.adapter = timelineAdapter
                recycler.stickyHeader = StickyHeaderDecoration(timelineAdapter!!).also {
                    recycler.addItemDecoration(it)
                }
                timelineAdapter!!.registerAdapterDataObserver(SearchResultsAdapterObserver(this))
                timelineController = ItemInteractionController(
                    SearchItemInteractionListener(this),
                    timelineAdapter!!,
                    true
                )
                timelineAdapter!!.interactionController = timelineController
                // In multi-choice mode, a tap that carries an item toggles its whole month
                // section. The photos come from the trash when the search state is Idle and from
                // the search results otherwise.
                timelineAdapter!!.onPhotoClick = { item ->
                    if (timelineController!!.isMultipleChoice() && item != null) {
                        val sectionPhotosObservable =
                            if (fragment!!.rootVM.searchStateData.value == SearchUiState.Idle) {
                                fragment!!.rootVM.timelineTrash.getSectionPhotosObservable(
                                    PhotosHelper.getMonthRange(item)
                                )
                            } else {
                                fragment!!.rootVM.search.getSectionPhotosObservable(
                                    PhotosHelper.getMonthRange(item)
                                )
                            }
                        // Any earlier section request is dropped, and take(1) uses a single
                        // snapshot, so only the latest tap changes the selection.
                        sectionPhotosDisposable?.dispose()
                        sectionPhotosDisposable = sectionPhotosObservable.observeOn(AndroidSchedulers.mainThread())
                            .take(1)
                            .subscribeBy(onError = {
                            App.onOperationFailed(it, "getSectionPhotosObservable", it.message)
                        }, onNext = {
                            // select the whole section unless all of its items are already selected
                            var select = false
                            for (photo in it) {
                                if (!fragment!!.selectedPhotoItems.containsKey(photo.id)) {
                                    select = true
                                    break
                                }
                            }
                            val selectedList = ArrayList<Long>(it.size - 1)
                            for (photo in it) {
                                selectedList.add(photo.id)
                                if (select) {
                                    fragment!!.selectedPhotoItems.put(photo.id, photo)
                                } else {
                                    fragment!!.selectedPhotoItems.remove(photo.id)
                                }
                            }
                            applySelection(select, selectedList)
                        })
                    }
                }
                // The current span count is applied to the new adapter, which sets item width and
                // span lookup before any data arrives.
                setupSpanSize(timelineLayoutManager!!.spanCount)
                timelineAdapter!!.addLoadStateListener {
                    // The listener acts only after a submission, when the load states satisfy
                    // isAllSuccess.
                    if (timelineUpdatePending && it.isAllSuccess()) {
                        logVerbose(
                            "SearchResultsView",
                            "canShowEmptyState = $canShowEmptyState timelineAdapter.itemCount = ${timelineAdapter?.itemCount}"
                        )
                        if (timelineAdapter != null && timelineAdapter!!.itemCount > 0) {
                            timelineLoaded = true
                            timelineItemCount = timelineAdapter!!.itemCount
                            // In All mode the state is left unchanged until albums have loaded,
                            // and setAlbumsData's listener then moves it to NOT_EMPTY. Example:
                            // the timeline loads 40 items first, albumsLoaded is false, so the
                            // state stays.
                            if (state != State.NOT_EMPTY && !(fragment?.rootVM?.searchStateData?.value == SearchUiState.All && !albumsLoaded)) {
                                state = State.NOT_EMPTY
                            }
                            updateNestedScrolling()
                            // Year sections are fetched only after a non-empty timeline load.
                            resumeYearsObserver()
                        } else {
                            // For an empty load: show the empty view if allowed, show suggestions
                            // if an earlier load had items, otherwise keep loading.
                            if (canShowEmptyState) {
                                state = State.EMPTY
                            } else if (timelineItemCount > 0) {
                                fragment?.showSuggestions(true)
                            } else {
                                state = State.LOADING
                            }
                        }
                    }
                }
            }

            return _timelineAdapter
        }

    /**
     * Any missing link in the fragment, view model or saved scroll info makes this a silent no-op.
     * reset stores ScrollInfo(0, 0), so a fresh query opens at the top.
     */
    private fun restoreScrollPosition() {
        val fm = fragment ?: return
        val navM = fm.navActivityViewModel ?: return
        val scrollInfo = navM.tertiaryScrollState ?: return
        timelineLayoutManager?.scrollToPositionWithOffset(scrollInfo.position, scrollInfo.offset)
    }

    private fun refreshFastScroller() {
        val fs = timelineRecycler?.fastScroller
        fs?.refresh()
    }

    private fun applySelection(makeSelected: Boolean, ids: ArrayList<Long>) {
        // The title count is the size of the whole selection map, not only the ids just changed.
        if (ids.isEmpty() || !timelineController!!.isMultipleChoice()) return
        timelineController!!.setIdsSelected(ids, makeSelected)
        setSelectionText(fragment!!.selectedPhotoItems.size)
    }

    fun setSelectionText(count: Int) {
        fragment!!.updateActionModeTitle(count)
    }

    /**
     * Labels are stacked upward from the fast scroller's bottom offset, each raised by its year's
     * share of the height. Example: h = 1000, weights 30 and 10 (total 40), offset 0. The first
     * label gets translationY -750 and the second -1000. The 250 px gap is larger than
     * yearItemHeight, so both stay.
     */
    @SuppressLint("SetTextI18n")
    private fun layoutYearLabels() {
        var yPos = timelineRecycler?.fastScroller?.bottomOffset ?: 0F
        yearsLayout?.let { yl ->
            yl.removeAllViews()
            // This requires the fast scroller and the fragment to be present whenever yearsLayout
            // exists.
            val h = timelineRecycler!!.fastScroller!!.actualViewHeight - yearsLayoutTopMargin
            for (year in yearsInfo) {
                val yearView = fragment!!.layoutInflater.inflate(R.layout.timeline_year_item, null) as AppCompatTextView
                yearView.text = "${year.key}"
                yl.addView(yearView)
                yearView.layoutParams.let { lp ->
                    lp as FrameLayout.LayoutParams
                    lp.height = yearItemHeight
                    lp.gravity = Gravity.BOTTOM
                    yPos += year.scale * h / yearsTotalWeight
                    yearView.translationY = -yPos
                    // If the new label is within yearItemHeight of the one before, the earlier
                    // label is removed and the later year keeps the spot.
                    if (yl.childCount > 1) {
                        val oldView = yl.getChildAt(yl.childCount - 2)
                        val diffY = abs(yearView.translationY) - abs(oldView.translationY)
                        if (diffY < yearItemHeight) {
                            yl.removeView(oldView)
                        }
                    }
                }
            }
        }
    }

    /**
     * This is called by the span detector on each span change and once when the adapter is built.
     */
    private fun setupSpanSize(spanCount: Int) {
        // Year weights count rows per month, which depend on the span count, so they are
        // recomputed first.
        computeYearsInfo()
        timelineAdapter?.also {
            it.itemWidth = PhotosHelper.calcPhotoItemWidth(spanCount)
            it.spanCount = spanCount
            // Rebinding all items makes existing holders take the new item width.
            it.notifyDataSetChanged()
        }
        timelineLayoutManager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // items of view type 1 take the whole row
            override fun getSpanSize(position: Int): Int {
                return if (timelineAdapter?.getItemViewType(position) == 1) {
                    spanCount
                } else {
                    1
                }
            }
        }
        // The lookup is replaced before the count changes, and requestLayout then re-lays the grid
        // with both.
        timelineLayoutManager!!.spanCount = spanCount
        timelineLayoutManager!!.requestLayout()
        refreshTimeline()
        // The refresh is posted so the fast scroller measures the grid after the new layout.
        timelineRecycler?.post {
            refreshFastScroller()
        }
    }

    /**
     * This re-measures decorations such as grid spacing and the sticky header, then re-checks
     * whether the list needs nested scrolling.
     */
    fun refreshTimeline() {
        timelineRecycler?.invalidateItemDecorations()
        updateNestedScrolling()
    }

    /**
     * Each month adds ceil(photoCount / spanCount) rows, computed as (n - 1) / s + 1. Example:
     * span 4 gives 10 photos → 3 rows and 8 photos → 2 rows, so that year scores 5.
     */
    private suspend fun CoroutineScope.updateYearsInfo() {
        yearsTotalWeight = 0F
        yearsInfo.clear()

        val its = yearSections ?: return

        for (info in its) {
            // Once the scope is cancelled, the remaining sections are skipped and yearsInfo keeps
            // only the years already added.
            if (!isActive) continue
            calendar.timeInMillis = info.timestamp
            val year = FloatHolder(calendar.get(Calendar.YEAR))
            for (ms in info.monthSections) {
                // The detector getter may construct it against timelineRecycler, so it is read on
                // the main thread.
                withContext(Dispatchers.Main) {
                    spanChangeDetector?.let {
                        year.scale += ((ms.photoCount - 1) / it.spanCount + 1).toFloat()
                    }
                }
            }
            yearsTotalWeight += year.scale
            yearsInfo.add(year)
        }
    }

    /**
     * This does nothing without a fragment or with an empty adapter. launchWhenStarted suspends
     * while the fragment is below STARTED. Weights are computed on Default, and the labels are
     * laid out back on the lifecycle scope's main dispatcher.
     */
    fun computeYearsInfo() {
        if (timelineAdapter == null) return
        if (timelineAdapter!!.itemCount == 0) return
        fragment?.let { fm ->
            fm.lifecycleScope.launchWhenStarted {
                mutex.withLock {
                    withContext(Dispatchers.Default) {
                        updateYearsInfo()
                    }
                    // Labels are drawn only once year sections have arrived and the job is still
                    // active.
                    if (needsYearsRefresh && isActive) {
                        layoutYearLabels()
                    }
                }
            }
        }
    }

    /**
     * The subscription is renewed only when the item count differs from the count before the last
     * submission, so a reload with the same count keeps the current labels. It takes one emission,
     * disposes itself and recomputes the years.
     */
    private fun resumeYearsObserver() {
        if (timelineAdapter != null && timelineAdapter!!.itemCount != lastTimelineCount) {
            yearsObserver?.dispose()
            yearsObserver = (
                    if (fragment?.rootVM?.searchStateData?.value == SearchUiState.Idle) {
                        fragment?.rootVM?.timelineTrash?.getMonthlySectionsGroupedByYearsObservable()
                    } else {
                        fragment?.rootVM?.search?.monthlySectionsGroupedByYearsObservable
                    })?.subscribe {
                yearSections = it
                needsYearsRefresh = true
                yearsObserver?.dispose()
                computeYearsInfo()
            }
        }
    }

    /**
     * Clears all per-query state so the next query starts from a fresh adapter, an empty selection
     * and a top scroll position. It needs a non-null fragment.
     */
    fun reset() {
        timelineUpdatePending = false
        albumsUpdatePending = false
        timelineItemCount = 0
        albumsItemCount = 0
        setVisibleOrGone(false)
        albumsRecycler?.adapter = null
        // The sticky header holds the old adapter, so it is removed together with it, and the next
        // timelineAdapter read installs a new one.
        timelineRecycler?.adapter = null
        timelineRecycler?.let { recycler ->
            recycler.stickyHeader?.let { recycler.removeItemDecoration(it) }
            recycler.stickyHeader = null
        }
        _albumsAdapter = null
        _timelineAdapter = null
        timelineLoaded = false
        albumsLoaded = false

        yearSections = null
        yearsInfo.clear()
        yearsLayout?.removeAllViews()
        // If the state is already LOADING, the setter returns at its equality check and the views
        // are left as they are.
        state = State.LOADING
        fragment!!.selectedPhotoItems.clear()
        timelineController = null
        albumsController = null
        fragment!!.navActivityViewModel.tertiaryScrollState = ScrollInfo(0, 0)
        yearsObserver?.dispose()
        sectionPhotosDisposable?.dispose()
    }

    /**
     * Moves the active list by -dy to follow the app bar. In albums mode the albums grid moves, in
     * Results the timeline moves, and in other states only the scroller offset and padding are
     * cleared.
     */
    fun scrollListBy(dy: Int) {
        val searchState = fragment!!.rootVM.searchStateData.value
        if (searchState is SearchUiState.Loading) {
            if (isNestedScrollingEnabled) {
                val recycler = albumsRecycler!!
                // The cast relies on setFragment having given the albums list a GridLayoutManager
                // in the Loading branch.
                val gridLayoutManager = recycler.layoutManager as GridLayoutManager
                val lastVisible = gridLayoutManager.findLastVisibleItemPosition()

                // with the bottom nav hidden and the last album shown, scroll by the app bar height once laid out
                if (!fragment!!.bottomNavBehavior!!.visible && lastVisible == albumsAdapter!!.itemCount - 1) {
                    recycler.doOnPreDraw {
                        it.scrollBy(0, fragment!!.getAppBarHeight)
                    }
                } else {
                    recycler.scrollBy(0, -dy)
                }
            }
        } else {
            if (searchState == SearchUiState.Results) {
                timelineRecycler?.apply {
                    fastScroller?.bottomOffset = 0F
                    setPadding(0, 0, 0, 0)
                    if (isNestedScrollingEnabled) {
                        val lastVisible = timelineLayoutManager?.findLastVisibleItemPosition()
                        // same logic as albumsRecycler
                        if (!fragment!!.bottomNavBehavior!!.visible && lastVisible == adapter!!.itemCount - 1) {
                            doOnPreDraw {
                                it.scrollBy(0, fragment!!.getAppBarHeight)
                            }
                        } else {
                            scrollBy(0, -dy)
                        }
                    }
                }
            } else {
                timelineRecycler!!.apply {
                    fastScroller?.bottomOffset = 0F
                    setPadding(0, 0, 0, 0)
                }
            }
        }
        updateViewVisibility()

        // This is set after updateViewVisibility, so it overrides the translation computed there.
        photosActionButtons?.translationY = fragment!!.getAppBarHeight.toFloat()
    }

    /**
     * Acts only with content shown and no action mode; otherwise the bottom nav is shown. The
     * albums list is chosen in Loading, the timeline otherwise. Up to 500 timeline items (or
     * albums) the scroll range is measured after layout; above that, nested scrolling is simply
     * enabled.
     */
    fun updateNestedScrolling() {
        if (state == State.NOT_EMPTY && fragment?.hasActionMode == false) {
            val recyclerView: RecyclerView? =
                if (fragment!!.rootVM.searchStateData.value is SearchUiState.Loading) {
                    albumsRecycler
                } else {
                    timelineRecycler
                }
            if (fragment!!.rootVM.searchStateData.value is SearchUiState.Loading || timelineAdapter == null || timelineAdapter!!.itemCount <= 500) {
                recyclerView?.let {
                    it.post {
                        val i: Int = it.computeVerticalScrollRange()
                        // A range of 0 means nothing is laid out yet, so the flag is left as it
                        // is.
                        if (i <= 0) return@post
                        val f = this.fragment
                        if (f != null) {
                            // In the Error state the albums title, albums list and photos title must be
                            // non-null or this throws. Example: contentHeight 2000 minus 100, 80 and 120 gives
                            // 1700.
                            val availableForContent =
                                if (f.rootVM.searchStateData.value == SearchUiState.Error) {
                                    ((f.getContentHeight - this.albumsTitle!!.height) - this.albumsRecycler!!.height) - this.photosTitle!!.height
                                } else f.getContentHeight
                            // Nested scrolling is enabled only when the content is taller than the
                            // visible area. Example: content 2000, app bar 150, bottom nav 100
                            // give a threshold of 1750, so a range of 1600 disables it and forces
                            // the bottom nav visible.
                            val h = availableForContent - f.getAppBarHeight
                            val scrollingEnabled = i > h - f.getBottomNavHeight
                            it.isNestedScrollingEnabled = scrollingEnabled
                            if (!scrollingEnabled) BaseFragment.setBottomNavVisible(f, true)
                        }
                    }
                }
                return
            }
            if (recyclerView == null) return
            recyclerView.isNestedScrollingEnabled = true
            return
        }
        fragment?.let { BaseFragment.setBottomNavVisible(it) }
    }

    /** Drops the host fragment and the controllers bound to it; called from onDestroyView. */
    fun detachFragment() {
        fragment = null
        timelineController = null
        albumsController = null
    }

    /** Action mode started: the timeline is moved by the app bar offset, undone on dismissal. */
    fun setAppBarOffset(offset: Int) {
        timelineRecycler?.scrollBy(0, offset)
    }

    /**
     * Redraws both lists without selection marks. The selected photos stay until the next selection starts: the
     * screen opened from the selection (create link) reads them after the action mode has ended.
     */
    fun resetSelection() {
        timelineAdapter?.notifyDataSetChanged()
        albumsAdapter?.notifyDataSetChanged()
    }

    /** Brings scrolling and the action buttons back after action mode. */
    fun restoreState() {
        updateNestedScrolling()
        updateViewVisibility()
    }

    /**
     * The observer is tied to the view lifecycle owner, so it goes away with the fragment's view.
     * Each emission sets the titles, which list is visible and the albums layout. All gives a
     * 210dp horizontal strip at 0.4 width fraction. Albums Loading gives a two-column wrap-content
     * grid with side margins.
     */
    fun setFragment(fragment: SearchFragment) {
        this.fragment = fragment

        fragment.rootVM.searchStateData.observe(fragment.viewLifecycleOwner) { type ->
            logDebug("SearchResultsView", "type = $type")

            val isAll = type == SearchUiState.All
            photosTitle.setVisibleOrGone(isAll)
            albumsTitle.setVisibleOrGone(isAll)
            val isAlbums = type is SearchUiState.Loading
            timelineRecycler.setVisibleOrGone(!isAlbums)
            val recycler = albumsRecycler
            if (isAll) {
                albumsAdapter!!.widthFraction = 0.4f
                recycler!!.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                recycler.adapter = albumsAdapter
                (recycler.layoutParams as ConstraintLayout.LayoutParams).apply {
                    marginStart = 0
                    marginEnd = 0
                    height = dpToPx(210)
                    recycler.layoutParams = this
                }
            } else if (isAlbums) {
                albumsAdapter!!.widthFraction = 0.0f
                recycler!!.layoutManager = GridLayoutManager(context, 2)
                recycler.adapter = albumsAdapter
                (recycler.layoutParams as ConstraintLayout.LayoutParams).also {
                    it.marginStart =
                        App.instance.resources.getDimensionPixelSize(R.dimen.albums_item_space_horizontal)
                    it.marginEnd = it.marginStart
                    it.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                    recycler.layoutParams = it
                }
            }
            // States other than All and albums Loading leave the albums layout untouched and only
            // hide the list.
            recycler.setVisibleOrGone(type is SearchUiState.All || isAlbums)

            if (type == SearchUiState.All || isAlbums) {
                // A new controller is built on each such emission. In albums mode items are
                // enabled exactly when Loading.enabled is false.
                val controller = ItemInteractionController(
                    SearchItemListener(this, fragment),
                    albumsAdapter!!,
                    true
                )
                albumsController = controller
                if (isAlbums) {
                    controller.enabledItems = !(type as SearchUiState.Loading).enabled
                }
                albumsAdapter!!.interactionController = albumsController
            }
        }
    }

    /**
     * The buttons show only in NOT_EMPTY, and then only in action mode or in the Idle (trash)
     * state.
     */
    fun updateViewVisibility() {
        val buttons = photosActionButtons
        if (state != State.NOT_EMPTY) {
            buttons.setVisibleOrGone(false)
            return
        }

        val hasActionMode = fragment!!.hasActionMode
        buttons.setVisibleOrGone(hasActionMode || fragment!!.rootVM.searchStateData.value == SearchUiState.Idle)

        // With public links on, share shows for one unshared selected album in album modes, or
        // when not Idle and no albums are selected. Example: Results with an empty album map shows
        // share, and Idle hides it.
        val isShareVisible: Boolean
        if (Prefs.isPublicLinksEnabled()) {
            isShareVisible = with(fragment!!.rootVM) {
                val state = searchStateData.value
                if ((state is SearchUiState.Loading || state is SearchUiState.All)
                    && albumItemsById.size == 1 && !albumItemsById.values.first().isShared
                ) {
                    true
                } else {
                    if (state == SearchUiState.Idle) {
                        false
                    } else {
                        albumItemsById.isEmpty()
                    }
                }
            }
        } else {
            isShareVisible = false
        }
        actionBtnShare.setVisibleOrGone(isShareVisible)
        (actionBtnMore!!.layoutParams as LinearLayoutCompat.LayoutParams).also {
            // The more button gets a 16dp end margin only when share is hidden.
            it.setMarginEnd(if (actionBtnShare.isVisible()) 0 else dpToPx(16))
            actionBtnMore.layoutParams = it
        }
        if (buttons != null && buttons.isVisible()) {
            // Outside action mode the offset follows the app bar and nav positions. Example: app
            // bar 150, nav 120, appBarOffset -50, nav offset 30 give 150 - 190 = -40.
            buttons.translationY = fragment!!.getAppBarHeight.toFloat() + if (hasActionMode) {
                0F
            } else {
                val fm = fragment!!
                -(fm.getAppBarHeight + fm.getBottomNavHeight + fm.appBarOffset - fm.bottomNavBehavior!!.offset).toFloat()
            }
        }
    }

    /**
     * Zeroes the album count and arms the listener before submitting. If moveToRequested is given
     * and returns true for the loaded count, the load is treated as consumed and the state is left
     * alone. Null data sets LOADING and clears albumsLoaded.
     */
    suspend fun setAlbumsData(albumsData: PagingData<AlbumItem>?, moveToRequested: ((Int) -> Boolean)?) {
        logVerbose("SearchResultsView", "SET ALBUMS")
        albumsItemCount = 0
        albumsUpdatePending = true
        albumsAdapter?.also {
            it.addLoadStateListener {
                if (albumsUpdatePending && it.isAllSuccess()) {
                    logVerbose("SearchResultsView", "albumsAdapter.itemCount = ${albumsAdapter?.itemCount}")
                    albumsAdapter?.let { adapter ->
                        val itemCount = adapter.itemCount
                        if (moveToRequested == null || !moveToRequested(itemCount)) {
                            if (itemCount > 0) {
                                albumsItemCount = itemCount
                                albumsLoaded = true
                            }
                            // Example: All mode, 3 albums loaded and timelineLoaded true →
                            // NOT_EMPTY. In albums mode with 0 items and canShowEmptyState true →
                            // EMPTY.
                            if (fragment?.rootVM?.searchStateData?.value == SearchUiState.All && timelineLoaded && albumsLoaded) {
                                state = State.NOT_EMPTY
                            } else {
                                if (fragment?.rootVM?.searchStateData?.value is SearchUiState.Loading) {
                                    if (itemCount > 0) {
                                        state = State.NOT_EMPTY
                                    } else if (canShowEmptyState) {
                                        state = State.EMPTY
                                    } else if (albumsItemCount > 0) {
                                        fragment?.showSuggestions(true)
                                    } else {
                                        state = State.LOADING
                                    }
                                }
                            }
                            updateNestedScrolling()
                        }
                    }
                }
            }
        }
        if (albumsData != null && albumsAdapter != null) {
            albumsAdapter!!.submitData(albumsData)
        } else {
            state = State.LOADING
            albumsLoaded = false
        }
    }

    suspend fun setTimelineData(data: PagingData<PhotoItem>?) {
        // Yielding first lets other queued coroutines run before the adapter is touched.
        yield()
        fragment ?: return
        // Reading the getter here builds and wires the adapter if reset dropped it. Albums-only
        // mode ignores timeline data.
        timelineAdapter ?: return
        if (fragment!!.rootVM.searchStateData.value is SearchUiState.Loading) return

        // This snapshot is what resumeYearsObserver later compares against to decide whether to
        // refetch year sections.
        lastTimelineCount = timelineAdapter!!.itemCount
        timelineItemCount = 0
        timelineUpdatePending = true

        var loadedLoad = false
        if (data != null) {
            timelineAdapter?.submitData(data)
            timelineAdapter?.also {
                it.notifyDataSetChanged()
                loadedLoad = true
            }
        }

        // Null data puts the view back into LOADING and clears timelineLoaded, so All mode waits
        // for the timeline again.
        if (!loadedLoad) {
            state = State.LOADING
            timelineLoaded = false
        }
        logVerbose("SearchResultsView", "SET TIMELINE, visible = ${isVisible()}")
    }

    companion object {
        /**
         * This is the threshold for item counts in init and refreshState.
         */
        const val ZERO = 0

        /** Shows the update indicator while a fast-scroll drag runs through unloaded pages. */
        fun showLoading(view: SearchResultsView) {
            view.updateIndicator?.visibility = View.VISIBLE
        }

        /** Hides the indicator again unless the results themselves are still loading. */
        fun hideLoading(view: SearchResultsView) {
            if (view.state != State.LOADING) view.updateIndicator?.hide()
        }
    }

    /** True while a fast-scroll drag is running; the timeline list is disabled meanwhile. */
    var isLoading = false

    /** The list the fast scroller drives. */
    val recyclerView: RecyclerView? get() = timelineRecycler

    /** Re-reads the item counts after inserts and removals and updates the state. */
    fun refreshState() {
        val count = (timelineAdapter?.itemCount ?: 0) + albumsItemCount
        if (count > ZERO) {
            if (state != State.NOT_EMPTY) state = State.NOT_EMPTY
        } else if (canShowEmptyState && state == State.NOT_EMPTY) {
            state = State.EMPTY
        }
        updateViewVisibility()
    }

    /** Redraws the timeline after the selection mode changed. */
    fun resetState() {
        timelineAdapter?.notifyDataSetChanged()
        updateViewVisibility()
    }

    /**
     * The order matters: views are found before timelineLayoutManager is read, which creates the
     * span detector against timelineRecycler, and before timelineAdapter is built here with no
     * fragment yet.
     */
    init {
        // callbacks
        val listener = SearchResultsListener(this)

        // The layout is inflated into this frame, so the findViewById calls below search its
        // children.
        inflate(context, R.layout.photos_search_layout, this)

        albumsTitle = findViewById(R.id.albums_txt)
        photosTitle = findViewById(R.id.photos_txt)
        timelineRecycler = findViewById(R.id.timeline_rv)
        albumsRecycler = findViewById(R.id.albums_results_rv)
        yearsLayout = findViewById(R.id.years_layout)
        updateIndicator = findViewById(R.id.update_indicator)
        searchContent = findViewById(R.id.search_content)
        searchEmpty = findViewById(R.id.search_empty)
        trashEmpty = findViewById(R.id.trash_empty)

        photosActionButtons = findViewById(R.id.photos_action_btns)
        actionBtnMore = findViewById(R.id.action_btn_more)
        actionBtnShare = findViewById(R.id.action_btn_share)

        actionBtnMore!!.setOnClickListener(ClickHandler2(this, 23))
        actionBtnShare!!.setOnClickListener(CleanerClickListener(this, 17))

        //UI init
        timelineRecycler!!.setMotionEventSplittingEnabled(false)
        albumsRecycler!!.setMotionEventSplittingEnabled(false)

        // Reading timelineLayoutManager here creates and starts the span detector.
        timelineRecycler.layoutManager = timelineLayoutManager
        timelineRecycler.addItemDecoration(PhotoGridItemDecoration())
        timelineRecycler.itemAnimator = null
        // The listener receives the timeline's fast-scroll events.
        timelineRecycler.setFastScrollListener(listener)

        var state = State.LOADING
        if (timelineAdapter != null && timelineAdapter!!.itemCount > ZERO) {
            state = State.NOT_EMPTY
        }

        // When the computed state is LOADING, it equals the initial value, so the setter returns
        // before touching views or the fragment.
        this.state = state
    }

}
