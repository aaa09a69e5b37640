/*
 * Hosts a three-page ViewPager (search, timeline, albums) under a custom toolbar, and keeps the
 * toolbar's tab buttons, search input, clear and back buttons and filter icon in step with the
 * selected page and the root view model's search tab state. onToolbarReady binds the toolbar
 * views, onViewReady installs the pager adapter and flow observers, and onViewStateRestored
 * fetches the three child fragments so the page listener and toolbar logic can reach them. Each
 * page selection updates the tab buttons, logs an analytics event, stores the page in
 * rootVM.searchMode and then redraws the toolbar. The lateinit toolbar fields must be set by
 * onToolbarReady before onViewReady or updateToolbar read them, or they throw.
 */
package com.evsatro.evsatro.ui.photos

import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.hideKeyboard
import com.evsatro.evsatro.ui.utils.showKeyboard
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.evsatro.evsatro.ui.photos.search.SearchFragment
import com.evsatro.evsatro.ui.photos.timeline.StickyRecyclerView
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.ui.utils.addTextChangeListener
import com.evsatro.evsatro.ui.utils.collectLatestWhenStarted
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.core.timeline.TimelineFilter
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import events.PhotosEvent
import kotlinx.android.synthetic.main.fragment_photos_home.*

class PhotosHomeFragment : PhotosBaseFragment() {

    // Toolbar views, all assigned in onToolbarReady and read by updateToolbar, onBack and the
    // listeners.
    private lateinit var toolbarFilterBtn: AppCompatImageView
    lateinit var toolbarClearBtn: View
    private lateinit var toolbarSearchBtn: View
    private lateinit var toolbarTimelineBtn: View
    private lateinit var toolbarAlbumsBtn: View

    private lateinit var toolbarLeftBtnTxt: TextView
    private lateinit var toolbarRightBtnTxt: TextView

    lateinit var toolbarInput: AppCompatEditText
    private lateinit var toolbarBack: View

    private lateinit var toolbarButtonsLayout: View
    private lateinit var toolbarPlaceholderLayout: View

    // Child page fragments, assigned in onViewStateRestored from the pager adapter; until then
    // they are null, so every use goes through a safe call.
    private var searchFragment: SearchFragment? = null
    private var timelineFragment: TimelineFragment? = null
    private var albumsFragment: AlbumsFragment? = null

    private var pagerAdapter: PhotosPagerAdapter? = null
    // Set once the currentTab flow has applied its first page; before that, onPageSelected does
    // not write the page back into currentTab, so the initial selection is not echoed back into
    // the flow.
    private var initialPageSet = false

    override val showsToolbar: Boolean = true
    override val toolbarLayoutRes: Int = R.layout.toolbar_photos_home

    // Back presses are routed to onBack.
    override val backPressHandler: (() -> Any?)? get() = ::onBack

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
            // Hides the timeline's fast scroller on every scroll state change; this assumes the
            // timeline fragment's view exists and contains recycler_view, otherwise the !! throws.
            timelineFragment?.let {
                (it.view?.findViewById<StickyRecyclerView>(R.id.recycler_view))!!.fastScroller?.hide()
            }
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onPageSelected(position: Int) {
            // Runs first so the child flags (searchEnabled, isTimelineActive, isScrollPending)
            // already match the new page when the page-specific calls below run.
            updateTabButtons()
            when (position) {
                // Page-specific work on arrival: page 1 tells the timeline its data changed, page
                // 2 asks albums to scroll to the top if needed.
                1 -> timelineFragment?.onDataChanged()
                2 -> albumsFragment?.scrollToTopIfNeeded()
            }
            // The analytics name depends on the page and on isEmptyState. Any position outside
            // 0..2 throws, so adding a page needs a new branch here.
            val event = when (position) {
                0 -> if (isEmptyState) "photos_search_view" else "familycloud_search_view"
                1 -> if (isEmptyState) "photos_timeline_view" else "familycloud_timeline_view"
                2 -> if (isEmptyState) "photos_albums_view" else "familycloud_albums_view"
                else -> throw IllegalArgumentException("position should be in range 0..2")
            }
            AnalyticsTracker.logEvent(null, event)
            // Stores the page so that, outside empty state, onViewReady restores it as the current
            // item.
            rootVM.searchMode = position
            // Only in empty state, and only after the first page came from currentTab.
            if (initialPageSet && isEmptyState) navActivityViewModel.currentTab.value =
                position
            updateToolbar()
            // Shows the bottom navigation again after the page change, delayed by 50.
            setBottomNavVisibleDelayed(50, true)
        }
    }

    // Derives toolbar visibility from the current page and rootVM.searchTabFlow, and returns early
    // when the pager view is gone. Example: page 2 with isEmptyState true leaves the back and
    // clear buttons gone, shows the tab buttons and filter button, and hides the keyboard.
    private fun updateToolbar() {
        val currentItem = (pager ?: return).currentItem
        toolbarFilterBtn.setVisibleOrGone(currentItem == 1)
        // The back button shows while editing on the search page, or on any page outside empty
        // state; for example, page 1 outside empty state evaluates false || true and shows it.
        toolbarBack.setVisibleOrGone(
            currentItem == 0 && rootVM.searchTabFlow.value != SearchTabState.SUGGESTIONS_NOT_EDITABLE
                    || !isEmptyState
        )
        toolbarClearBtn.setVisibleOrGone(
            when {
                // On the search page in an editable state, the clear button shows for
                // SEARCH_RESULTS while searchTabState is SUGGESTIONS_EDITABLE even with empty
                // input; otherwise it shows only when the input has text. On other pages it is
                // hidden.
                currentItem == 0 && rootVM.searchTabFlow.value != SearchTabState.SUGGESTIONS_NOT_EDITABLE -> when {
                    rootVM.searchTabFlow.value == SearchTabState.SEARCH_RESULTS && rootVM.searchTabState == SearchTabState.SUGGESTIONS_EDITABLE -> true
                    toolbarInput.text.isNullOrEmpty() -> false
                    else -> true
                }
                else -> false
            }
        )
        // The tab buttons and the search input take turns: the buttons show on pages 1 and 2, and
        // on page 0 only when search is not editable.
        toolbarButtonsLayout.setVisibleOrGone(
            currentItem != 0 || rootVM.searchTabFlow.value == SearchTabState.SUGGESTIONS_NOT_EDITABLE
        )
        searchFragment?.onDataChanged()

        when (currentItem) {
            0 -> {
                if (rootVM.searchTabFlow.value != SearchTabState.SUGGESTIONS_NOT_EDITABLE) {
                    if (rootVM.searchTabFlow.value == SearchTabState.SUGGESTIONS_EDITABLE) {
                        // Editable suggestions with neither placeholder nor text fall back to
                        // SUGGESTIONS_NOT_EDITABLE, and the rest of this update is skipped.
                        if (rootVM.searchQueryData.value?.placeholderStr.isNullOrBlank() && rootVM.textData.value.isNullOrBlank()) {
                            rootVM.setSearchTabState(SearchTabState.SUGGESTIONS_NOT_EDITABLE)
                            return
                        }
                    }
                    // The placeholder shows when the query has placeholder text, and the input
                    // shows otherwise; the keyboard is shown in a post, once the input has been
                    // laid out.
                    toolbarPlaceholderLayout.setVisibleOrGone(!rootVM.searchQueryData.value?.placeholderStr.isNullOrBlank())
                    toolbarInput.setVisibleOrGone(!toolbarPlaceholderLayout.isVisible())
                    if (toolbarInput.isVisible()) toolbarInput.post {
                        showKeyboard(toolbarInput)
                    }
                }
            }
            else -> {
                // Leaving the search page hides the keyboard and the search fragment's input,
                // clear button and placeholder; while that fragment is added in empty state with
                // search enabled, its back button is hidden and it is told its data changed.
                hideKeyboard(toolbarInput)
                searchFragment?.apply {
                    toolbarInput.setVisibleOrGone(false)
                    toolbar?.findViewById<View>(R.id.toolbar_clear)
                        .setVisibleOrGone(false)
                    if (isAdded && isEmptyState && searchEnabled) {
                        toolbar?.findViewById<View>(R.id.toolbar_back)
                            .setVisibleOrGone(false)
                        onDataChanged()
                    }
                    placeholderView.setVisibleOrGone(false)
                }
                toolbarPlaceholderLayout.setVisibleOrGone(false)
                // The colored icon marks an active filter: the media type or upload status filter
                // is set to something other than NOT_SET.
                toolbarFilterBtn.setImageResource(
                    if (rootVM.mediaTypeFilter != TimelineFilter.ByMediaType.NOT_SET
                        || rootVM.uploadStatusFilter != TimelineFilter.ByUploadStatus.NOT_SET
                    ) R.drawable.ic_toolbar_filter_colored
                    else R.drawable.ic_toolbar_filter
                )
            }
        }
    }

    // Disables the button of the current page, so tapping it does nothing, and tells each child
    // whether it is the current page.
    fun updateTabButtons() {
        val viewPager: ViewPager = pager ?: return
        toolbarSearchBtn.isEnabled = viewPager.currentItem != 0
        toolbarTimelineBtn.isEnabled = viewPager.currentItem != 1
        toolbarAlbumsBtn.isEnabled = viewPager.currentItem != 2

        searchFragment?.searchEnabled = viewPager.currentItem == 0
        timelineFragment?.isTimelineActive = viewPager.currentItem == 1
        albumsFragment?.isScrollPending = viewPager.currentItem == 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On start, if the wizard was not shown yet, opens it and then waits on
        // requestPermissionsFlow; only a true, unhandled event requests media permissions. When
        // that request completes, the wizard is marked shown and permissions are rechecked.
        lifecycleScope.launchWhenStarted {
            if (!Prefs.wizardPhotosShown) {
                navigateOnceSafely(this@PhotosHomeFragment, R.id.fragment_photos_wizard)
                rootVM.requestPermissionsFlow.collectLatestWhenStarted(viewLifecycleOwner) { event ->
                    if (event.getContentIfNotHandled() == true) {
                        requestMediaPermissions {
                            Prefs.wizardPhotosShown = true
                            rootVM.recheckPermissionsAndRefresh()
                        }
                    }
                }
            }
        }
    }

    override val stubLayoutRes: Int = R.layout.fragment_photos_home

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The bottom nav state is set before the view is inflated, so it is in place when this
        // screen appears.
        getFindNavFragment()?.bottomNavVisible = true
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    // Drops the references tied to this view. initialPageSet is reset so the next view's first
    // currentTab emission is not written back.
    override fun onDestroyView() {
        pagerAdapter = null
        albumsFragment = null
        timelineFragment = null
        initialPageSet = false
        super.onDestroyView()
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbarFilterBtn = toolbar.findViewById(R.id.toolbar_filter)
        toolbarClearBtn = toolbar.findViewById(R.id.toolbar_clear)
        toolbarSearchBtn = toolbar.findViewById(R.id.toolbar_btn_search)
        toolbarTimelineBtn = toolbar.findViewById(R.id.toolbar_btn_timeline)
        toolbarAlbumsBtn = toolbar.findViewById(R.id.toolbar_btn_albums)

        toolbarLeftBtnTxt = toolbar.findViewById(R.id.toolbar_btn_timeline_txt)
        toolbarRightBtnTxt = toolbar.findViewById(R.id.toolbar_btn_albums_txt)

        toolbarInput = toolbar.findViewById(R.id.toolbar_input)
        toolbarBack = toolbar.findViewById(R.id.toolbar_back)
        toolbarButtonsLayout = toolbar.findViewById(R.id.buttons_layout)
        val topButtonBg: View = toolbar.findViewById(R.id.top_btn_bg)
        toolbarPlaceholderLayout = toolbar.findViewById(R.id.placeholder)
        val toolbarPlaceholderIcon: AppCompatImageView = toolbar.findViewById(R.id.placeholder_icon)
        val toolbarPlaceholderText: TextView = toolbar.findViewById(R.id.placeholder_text)

        toolbarBack.setOnClickListener { onBack() }
        toolbarLeftBtnTxt.setText(getString(R.string.a_photos_timelineTab))
        toolbarRightBtnTxt.setText(getString(R.string.a_photos_albumsTab))
        toolbarFilterBtn.setOnClickListener { timelineFragment?.showFilterDialog() }
        // Emptying the input also fires the text listener below, which posts the empty text.
        toolbarClearBtn.setOnClickListener { toolbarInput.setText(null) }
        toolbarSearchBtn.setOnClickListener { pager.setCurrentItem(0, true) }
        toolbarTimelineBtn.setOnClickListener { pager.setCurrentItem(1, true) }
        toolbarAlbumsBtn.setOnClickListener { pager.setCurrentItem(2, true) }
        // Every text change is posted to rootVM.textEvents.
        toolbarInput.addTextChangeListener {
            rootVM.textEvents.postValue(it)
            // Posted so the alpha scroller is redrawn after the current text change has been
            // handled.
            pager?.post {
                timelineFragment?.alphaScroller?.refresh()
            }
        }
        // Disables the text selection menu of the search input
        toolbarInput.setCustomSelectionActionModeCallback(object : ActionMode.Callback {
            // Returning false stops the selection action mode from starting.
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false

            override fun onDestroyActionMode(mode: ActionMode?) {
            }
        })
        // Deferred until started, when the pager exists, so the first toolbar state matches the
        // restored page.
        lifecycleScope.launchWhenStarted {
            updateTabButtons()
            updateToolbar()
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        pagerAdapter = PhotosPagerAdapter(childFragmentManager)
        toolbarInput.setVisibleOrGone(false)

        pager.adapter = pagerAdapter
        // With three pages, a limit of 2 keeps every page alive from any position; for example,
        // from page 0 both pages 1 and 2 lie within 2 of it, so the child fragment references stay
        // valid.
        pager.offscreenPageLimit = 2
        pager.addOnPageChangeListener(pageChangeListener)
        // In empty state the page follows navActivityViewModel.currentTab; otherwise it is
        // restored from rootVM.searchMode.
        if (isEmptyState) {
            rootVM.searchMode = navActivityViewModel.currentTab.value
            navActivityViewModel.currentTab
                .collectLatestWhenStarted(viewLifecycleOwner) { mediaTypeFilter ->
                    pager.setCurrentItem(mediaTypeFilter)
                    initialPageSet = true
                }
        } else {
            pager.setCurrentItem(rootVM.searchMode)
        }
        // The view may be gone by the time the post runs (the activity recreated for a new language
        // or theme); the fragment's own view is checked, not the parameter the post captured.
        pager.post {
            if (this@PhotosHomeFragment.view != null) updateToolbar()
        }

        rootVM.textData.observe(viewLifecycleOwner) {
            // The input is rewritten only when it differs, so a matching update neither resets the
            // cursor nor fires the text listener again.
            if (toolbarInput.text.toString() != it) {
                toolbarInput.setText(it, TextView.BufferType.EDITABLE)
            }
        }

        navActivityViewModel.photosEvents.collectLatestWhenStarted(viewLifecycleOwner) { event ->
            // Peeks at the content without consuming it; only dismiss events are marked handled here
            val content = if (event.consumed) {
                null
            } else {
                event.consumed = false
                event.content
            }
            // Only Dismiss events are marked consumed; any other content is left for other
            // collectors.
            if (content is PhotosEvent.Dismiss) {
                event.consumed = true
            }
        }

        if (isEmptyState) {
            App.instance.discoveryLaunchEvent.collectLatestWhenStarted(viewLifecycleOwner) { event ->
                val query = event.content
                // A pending discovery query switches to the search page, enables search and
                // refreshes suggestions, then puts the query into the input, which fires the text
                // listener.
                if (query != null) {
                    event.consumed = true
                    navActivityViewModel.currentTab.value = 0
                    pager?.setCurrentItem(0)
                    val searchFragment = searchFragment
                    searchFragment?.searchEnabled = true
                    searchFragment?.refreshSuggestions()
                    toolbarInput.setText(query)
                }
                // Cleared whether or not a query was present, so the same event is not handled
                // again.
                event.content = null
            }
        }

        // Keeps the filter icon in step with the upload filter flow.
        rootVM.uploadFilterActive.collectLatestWhenStarted(viewLifecycleOwner) {
            toolbarFilterBtn.setImageResource(
                if (it) R.drawable.ic_toolbar_filter_colored
                else R.drawable.ic_toolbar_filter
            )
        }
    }

    // The pager adapter must already be set, or the !! throws. instantiateItem returns the page
    // fragment already held by childFragmentManager, or creates one through getItem, and the casts
    // rely on the fixed page order.
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        searchFragment = pagerAdapter!!.instantiateItem(pager, 0) as SearchFragment
        timelineFragment = pagerAdapter!!.instantiateItem(pager, 1) as TimelineFragment
        albumsFragment = pagerAdapter!!.instantiateItem(pager, 2) as AlbumsFragment

        updateTabButtons()
    }

    // On the search page while editing, back clears the input, returns to SUGGESTIONS_NOT_EDITABLE
    // and stays on this screen. Otherwise, outside empty state it navigates back, and in empty
    // state it calls the find nav fragment's back handler.
    fun onBack() {
        toolbarClearBtn.setVisibleOrGone(false)
        val viewPager: ViewPager = pager ?: return
        if (viewPager.currentItem == 0) {
            if (rootVM.searchTabFlow.value != SearchTabState.SUGGESTIONS_NOT_EDITABLE) {
                toolbarInput.setText(null)
                rootVM.setSearchTabState(SearchTabState.SUGGESTIONS_NOT_EDITABLE)
                return
            }
        }
        when {
            !isEmptyState -> navigateBackSafely()
            else -> getFindNavFragment()?.backPressHandler?.invoke()
        }
    }

    // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the current page reaches RESUMED; the other
    // pages stay STARTED.
    inner class PhotosPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Three pages, matching the 0..2 positions that the toolbar buttons and onPageSelected
         * use.
         */
        override fun getCount(): Int = 3

        // Fixed page order: 0 search, 1 timeline, 2 albums.
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> SearchFragment()
            1 -> TimelineFragment()
            else -> AlbumsFragment()
        }
    }
}
