/*
 * Runs a photo search screen whose layout follows three tab states published by the shared view
 * model: an editable suggestion list, a fixed non-editable suggestion page, and search results.
 * onViewReady sets up the suggestion adapters, click handlers and the collectors for the tab,
 * media filter, suggestion, query and search-state streams, and each of these recomputes which
 * toolbar, placeholder, suggestion and results views are visible. onResume then binds the toolbar
 * input: it restores the stored text, builds the text stream that suggestion fetching reads, and
 * subscribes to the keyboard's search action, which turns the current suggestions into a search.
 * App bar and bottom navigation offsets are combined to shift the results view, and onDestroyView
 * detaches the results view, disposes the search-action subscription and removes the bottom
 * navigation listener.
 */
package com.evsatro.evsatro.ui.photos.search

import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.tool.NetworkUtils
import com.evsatro.evsatro.tool.hideKeyboard
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.utils.showKeyboard
import com.evsatro.evsatro.ui.cleaner.CleanerClickListener
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.photos.SearchTabState
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.isOnlineOrShowToast
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.evsatro.ui.view.NestedScrollViewIntercepted
import com.evsatro.evsatro.work.Prefs
import com.google.android.material.appbar.AppBarLayout
import com.telkomsigma.mobilecloudbisnis.R
import com.jakewharton.rxbinding3.widget.editorActions
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.internal.observers.LambdaObserver
import io.reactivex.internal.operators.observable.ObservableConcatMap
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.callbacks.ClickHandler
import app.callbacks.ClickHandler2
import search.SearchPlaceholderInfo
import search.SearchTouchListener
import search.SearchUiState
import search.SuggestionAdapter

/**
 * Implements the app bar offset listener only to keep the latest vertical offset in appBarOffset,
 * which the bottom navigation listener and onActionModeStarted read later.
 */
class SearchFragment : PhotosBaseFragment(), AppBarLayout.OnOffsetChangedListener {
    override val stubLayoutRes: Int = R.layout.fragment_photos_search

    /**
     * Gates the input and placeholder swap in updatePlaceholder, the input's visibility in
     * showSuggestions and the clear button on the results tab, and is reported as navStateFlag.
     */
    var searchEnabled: Boolean = true

    /**
     * These toolbar views are looked up again on every access rather than cached, so each is null
     * whenever toolbar is null; onResume is the one place that asserts the input exists.
     */
    private val toolbarInput: AppCompatEditText?
        get() = toolbar?.findViewById(R.id.toolbar_input)
    val placeholderView: View?
        get() = toolbar?.findViewById(R.id.placeholder)
    private val placeholderText: TextView?
        get() = toolbar?.findViewById(R.id.placeholder_text)

    /**
     * Subscription to the keyboard search action; onResume disposes the old one before making a
     * new one, and onDestroyView disposes it.
     */
    private var searchObserver: Disposable? = null
    /**
     * Text stream of the input, seeded with the text present when onResume built it and followed
     * by each later edit; it stays null before the first onResume, so showSuggestions and
     * refreshSuggestions fetch nothing until then.
     */
    private var searchSuggestionsMap: Observable<String>? = null
    var isSearchFocused: Boolean = false

    /**
     * Last vertical offset reported by onOffsetChanged, zero until the app bar first reports one;
     * it is usually zero or negative as the app bar collapses.
     */
    var appBarOffset: Int = 0

    /**
     * Called on every bottom navigation offset change but only acts on the results tab. Example:
     * nav height 56, app bar height 64, appBarOffset -20 and nav offset 10 give searchTranslationY
     * = -(56 + 64 - 20 - 10) = -90, so the action buttons move to 64 - 90 = -26, the fast
     * scroller's bottom offset becomes 90 and the list gets 90 of bottom padding.
     */
    private val bottomNavOffsetListener: (Float) -> Unit = {
        if (rootVM.searchTabFlow.value == SearchTabState.SEARCH_RESULTS) {
            view?.findViewById<SearchResultsView>(R.id.search_results)?.let { view ->
                val searchTranslationY =
                    -(getBottomNavHeight + getAppBarHeight + appBarOffset - bottomNavBehavior!!.offset)

                view.photosActionButtons?.translationY = view.hostFragment!!.getAppBarHeight + searchTranslationY
                view.timelineRecycler?.fastScroller?.bottomOffset = -searchTranslationY
                // The padding is only changed outside action mode; a null hostFragment also skips
                // it, because null == false is false.
                if (view.hostFragment?.hasActionMode == false) {
                    view.timelineRecycler!!.setPadding(
                        0,
                        0,
                        0,
                        -searchTranslationY.toInt()
                    )
                }

            }
        }
    }

    override val showsToolbar: Boolean
        get() = false

    override val navStateFlag: Boolean
        get() = searchEnabled

    /**
     * Takes the current query's placeholder info, where null or blank text means there is no
     * placeholder. The first block only decides visibility; the second block sets text, icon and
     * style whenever the fragment is added and text exists, even while search is disabled or a
     * media filter is active.
     */
    private fun updatePlaceholder(placeholderInfo: SearchPlaceholderInfo?) {
        // Input and placeholder only swap while the search page is shown and no media filter is
        // active.
        // The placeholder shows only when there is placeholder text and the typed text is blank.
        // The input is always hidden in SUGGESTIONS_NOT_EDITABLE.
        if (isAdded && searchEnabled && !rootVM.mediaFilterActive.value) {
            setVisibleOrGone(
                placeholderView, !placeholderInfo?.placeholderStr.isNullOrBlank() && rootVM.textData.value.isNullOrBlank()
            )
            setVisibleOrGone(
                toolbarInput, when {
                    rootVM.searchTabFlow.value == SearchTabState.SUGGESTIONS_NOT_EDITABLE -> false
                    // Example: placeholder "Paris" with blank typed text shows the placeholder and
                    // hides the input; typing "par" over it shows the input and hides the
                    // placeholder.
                    placeholderInfo?.placeholderStr.isNullOrBlank() || !rootVM.textData.value.isNullOrBlank() -> true
                    else -> false
                }
            )
        }
        if (isAdded && !placeholderInfo?.placeholderStr.isNullOrBlank()) {
            placeholderText?.text = placeholderInfo!!.placeholderStr

            setVisibleOrGone(
                toolbar?.findViewById<AppCompatImageView>(R.id.placeholder_icon),
                placeholderInfo!!.placeholderIconResId > 0
            )

            // Placeholders with an icon, such as those built from a suggestion tap or
            // shared-with-me, get the framed background and 16sp regular text; plain text
            // placeholders have no background and use 20sp medium text.
            if (placeholderInfo.placeholderIconResId > 0) {
                placeholderView?.setBackgroundResource(R.drawable.search_placeholder_bg)
                placeholderText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                placeholderText?.typeface =
                    ResourcesCompat.getFont(requireContext(), R.font.font_regular)

                toolbar?.findViewById<AppCompatImageView>(R.id.placeholder_icon)
                    ?.setImageResource(placeholderInfo.placeholderIconResId)
            } else {
                placeholderView?.background = null
                placeholderText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                placeholderText?.typeface =
                    ResourcesCompat.getFont(requireContext(), R.font.font_medium)
            }
        }
    }

    /**
     * Waits until the lifecycle is started, then re-enables the input, hides the clear button and
     * placeholder, cancels view model jobs and resets the query, clears the results view, hides
     * the empty message and shows the suggestion list scrolled to 33dp.
     */
    fun showSuggestions(cleanInput: Boolean) {
        lifecycleScope.launchWhenStarted {
            toolbarInput?.isEnabled = true
            setVisibleOrGone(toolbar?.findViewById(R.id.toolbar_clear), false)
            rootVM.cancelAllJobs()
            rootVM.resetSearchQuery()
            setVisibleOrGone(placeholderView, false)
            requireView().findViewById<SearchResultsView>(R.id.search_results).reset()
            setVisibleOrGone(
                requireView().findViewById(R.id.suggestions_empty), false
            )
            setVisibleOrGone(
                requireView().findViewById<NestedScrollViewIntercepted>(R.id.suggestions_layout),
                true
            )
            requireView().findViewById<NestedScrollViewIntercepted>(R.id.suggestions_layout)
                .smoothScrollTo(0, dpToPx(33))
            // This path receives true from SUGGESTIONS_NOT_EDITABLE and false from
            // SUGGESTIONS_EDITABLE. The input also needs the search page to be shown.
            setVisibleOrGone(toolbarInput, !cleanInput && searchEnabled)
            val input = toolbarInput
            // showKeyboard is posted to the input's queue so it runs after the visibility change
            // made just above.
            input?.post { showKeyboard(input) }
            // The input's text stream exists from the first onResume, which fetches for itself;
            // the tab collector runs first, from onStart.
            searchSuggestionsMap?.let { rootVM.fetchSuggestions(it) }
        }
    }

    /**
     * Waits until resumed, lets the results view show its empty state, then asks the view model to
     * show shared items. It passes the nav host fragment's view lifecycle owner and a placeholder
     * made of a localized label and the shared-with-me icon.
     */
    fun showSharedWithMe() {
        lifecycleScope.launchWhenResumed {
            view?.findViewById<SearchResultsView>(R.id.search_results)
                ?.canShowEmptyState = true
            rootVM.showSharedWithMe(
                getFindNavFragment().viewLifecycleOwner,
                SearchPlaceholderInfo(
                    getString(R.string.a_photos_searchSharedToMe),
                    R.drawable.ic_search_shared_to_me_ph
                )
            )
        }
    }

    /**
     * Reads toolbar_back's current visibility, so the tab collector calls it only after it has set
     * that visibility. Example: back button visible gives a left margin of 0, hidden gives 16dp.
     */
    fun updateButtonsMargin() {
        this.toolbar?.findViewById<View>(R.id.buttons_layout)?.let { view ->
            val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.leftMargin = dpToPx(
                if (this.toolbar?.findViewById<View>(R.id.toolbar_back).isVisible())
                    0
                else
                    16)
            view.layoutParams = layoutParams
        }
    }

    /**
     * On the results tab the current app bar offset is handed to the results view when action mode
     * starts.
     */
    override fun onActionModeStarted() {
        super.onActionModeStarted()
        if (rootVM.searchTabFlow.value == SearchTabState.SEARCH_RESULTS) {
            requireView().findViewById<SearchResultsView>(R.id.search_results)
                .setAppBarOffset(appBarOffset)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        val mediaFilterActiveFlow = rootVM.mediaFilterActive
        val mediaFilterOwner = viewLifecycleOwner
        mediaFilterOwner.lifecycleScope.launch {
            mediaFilterOwner.whenStarted {
                // collectLatest drops the unfinished handling of an older value when a newer one
                // arrives. The progress bar shows while the filter is on.
                mediaFilterActiveFlow.collectLatest { isMfActive ->
                    setVisibleOrGone(
                        requireView().findViewById<ContentLoadingProgressBar>(R.id.click_album_suggestion_progress),
                        isMfActive
                    )
                    // Turning the filter on hides placeholder, input and suggestion list and
                    // brings back the bottom navigation; turning it off rebuilds the placeholder
                    // from the current query.
                    if (isMfActive) {
                        setVisibleOrGone(placeholderView, false)
                        setVisibleOrGone(toolbarInput, false)
                        setVisibleOrGone(
                            requireView().findViewById<NestedScrollViewIntercepted>(R.id.suggestions_layout),
                            false
                        )
                        setBottomNavVisible(this@SearchFragment)
                    } else {
                        updatePlaceholder(rootVM.searchQueryData.value)
                    }
                }
            }
        }

        // Adapters for the suggestion cards
        val placesAdapter = SuggestionAdapter(SuggestionType.PLACES) { suggestion ->
            if (isOnlineOrShowToast()) {
                toolbarInput?.setText(null as CharSequence?)
                setVisibleOrGone(toolbarInput, false)
                requireView().findViewById<SearchResultsView>(R.id.search_results)
                    .canShowEmptyState = false
                rootVM.setSearchTabState(SearchTabState.SEARCH_RESULTS)
                rootVM.searchSuggestion(
                    suggestion,
                    SearchPlaceholderInfo(
                        suggestion.name, R.drawable.ic_search_places_ph
                    )
                )
            }
        }
        // Unlike places and dates, an album tap does not switch tabs; it turns the media filter
        // on, and the album count callback in the searchStateData observer decides the rest. A
        // blank album name falls back to the localized untitled-album label.
        val albumsAdapter = SuggestionAdapter(SuggestionType.ALBUMS) { suggestion ->
            if (isOnlineOrShowToast()) {
                rootVM.mediaFilterActiveFlow.value = true
                toolbarInput?.setText(null as CharSequence?)
                rootVM.searchSuggestion(
                    suggestion,
                    SearchPlaceholderInfo(
                        suggestion.name.ifBlank { getString(R.string.l_common_untitledAlbum) },
                        R.drawable.ic_search_albums_ph
                    )
                )
            }
        }
        // Same steps as the places tap, using the date name and the dates icon.
        val datesAdapter = SuggestionAdapter(SuggestionType.DATES) { suggestion ->
            if (isOnlineOrShowToast()) {
                toolbarInput?.setText(null as CharSequence?)
                setVisibleOrGone(toolbarInput, false)
                requireView().findViewById<SearchResultsView>(R.id.search_results)
                    .canShowEmptyState = false
                rootVM.setSearchTabState(SearchTabState.SEARCH_RESULTS)
                rootVM.searchSuggestion(
                    suggestion,
                    SearchPlaceholderInfo(
                        suggestion.name, R.drawable.ic_search_dates_ph
                    )
                )
            }
        }

        // Each list's layout manager refuses vertical scrolling, so the three lists do not scroll
        // on their own and the enclosing suggestions_layout does all the scrolling.
        requireView().findViewById<RecyclerView>(R.id.places_rv).apply {
            layoutManager = object : LinearLayoutManager(requireContext()) {
                override fun canScrollVertically(): Boolean = false
            }
            setHasFixedSize(true)
            adapter = placesAdapter
        }

        requireView().findViewById<RecyclerView>(R.id.albums_rv).apply {
            layoutManager = object : LinearLayoutManager(requireContext()) {
                override fun canScrollVertically(): Boolean = false
            }
            setHasFixedSize(true)
            adapter = albumsAdapter
        }

        requireView().findViewById<RecyclerView>(R.id.dates_rv).apply {
            layoutManager = object : LinearLayoutManager(requireContext()) {
                override fun canScrollVertically(): Boolean = false
            }
            setHasFixedSize(true)
            adapter = datesAdapter
        }

        // The empty message is handled only on the editable tab with a network. It shows when all
        // four suggestion groups are null or empty and the typed text is not blank. Example:
        // typing "zzz" with no matches shows suggestions_empty, hides the list and brings back the
        // bottom navigation.
        rootVM.suggestionsData.observe(viewLifecycleOwner) { suggestionContainer ->
            if (rootVM.searchTabFlow.value == SearchTabState.SUGGESTIONS_EDITABLE && NetworkUtils.isNetworkAvailable()) {
                setVisibleOrGone(
                    requireView().findViewById(R.id.suggestions_empty),
                    (suggestionContainer.albumSuggestions.isNullOrEmpty() && suggestionContainer.addressSuggestions.isNullOrEmpty()
                            && suggestionContainer.calendarSuggestions.isNullOrEmpty() && suggestionContainer.labelSuggestions.isNullOrEmpty())
                            && !rootVM.textData.value.isNullOrBlank()
                )
                // The list's visibility is read back from the empty view just set, so the two are
                // always opposite here.
                setVisibleOrGone(
                    requireView().findViewById(R.id.suggestions_layout),
                    !requireView().findViewById<View>(R.id.suggestions_empty).isVisible()
                )

                if (requireView().findViewById<View>(R.id.suggestions_empty).isVisible()) {
                    setBottomNavVisible(this@SearchFragment)
                }
            }
            // Places show on either suggestion tab when non-empty; albums and dates need the
            // editable tab. Label suggestions count toward the empty check but have no section of
            // their own.
            setVisibleOrGone(
                requireView().findViewById(R.id.suggestions_places),
                suggestionContainer.addressSuggestions.isNotEmpty()
            )
            setVisibleOrGone(
                requireView().findViewById(R.id.suggestions_albums),
                suggestionContainer.albumSuggestions.isNotEmpty() && rootVM.searchTabFlow.value == SearchTabState.SUGGESTIONS_EDITABLE
            )
            setVisibleOrGone(
                requireView().findViewById(R.id.suggestions_dates),
                suggestionContainer.calendarSuggestions.isNotEmpty() && rootVM.searchTabFlow.value == SearchTabState.SUGGESTIONS_EDITABLE
            )

            // Each adapter also receives whether the input text is empty at the moment the data
            // arrives.
            placesAdapter.setItems(
                suggestionContainer.addressSuggestions,
                toolbarInput?.text.isNullOrEmpty()
            )
            albumsAdapter.setItems(
                suggestionContainer.albumSuggestions,
                toolbarInput?.text.isNullOrEmpty()
            )
            datesAdapter.setItems(
                suggestionContainer.calendarSuggestions,
                toolbarInput?.text.isNullOrEmpty()
            )

            // Posted so the scroll runs after the new items are laid out; by then the view may be
            // gone.
            requireView().findViewById<NestedScrollViewIntercepted>(R.id.suggestions_layout)
                ?.post {
                    view?.findViewById<NestedScrollViewIntercepted>(R.id.suggestions_layout)
                        ?.smoothScrollTo(0, dpToPx(33))
                }
        }

        // Any touch-down inside the suggestion scroll view hides the soft keyboard and clears
        // focus from the input. This is skipped if the input is absent.
        requireView().findViewById<NestedScrollViewIntercepted>(R.id.suggestions_layout)
            .onInterceptTouchEvent = { event: MotionEvent ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val activity = requireActivity()
                    toolbarInput?.let { input ->
                        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                            .hideSoftInputFromWindow(input.windowToken, 0)
                        input.clearFocus()
                    }
                }
            }

        val searchTabFlow = rootVM.searchTabFlow
        val searchTabOwner = viewLifecycleOwner
        // Handles every tab change while started. Shared visibility, padding and margins are set
        // first, then the branch for the new tab runs; collectLatest abandons unfinished work for
        // a tab that is replaced.
        searchTabOwner.lifecycleScope.launch {
            searchTabOwner.whenStarted {
                searchTabFlow.collectLatest { tab ->
                    placesAdapter.compact = tab == SearchTabState.SUGGESTIONS_EDITABLE
                    placesAdapter.notifyDataSetChanged()

                    setVisibleOrGone(
                        requireView().findViewById(R.id.public_links_txt),
                        tab == SearchTabState.SUGGESTIONS_NOT_EDITABLE
                    )
                    setVisibleOrGone(
                        requireView().findViewById(R.id.deleted_txt),
                        tab == SearchTabState.SUGGESTIONS_NOT_EDITABLE
                    )
                    setVisibleOrGone(
                        requireView().findViewById(R.id.deleted_suggestion),
                        tab == SearchTabState.SUGGESTIONS_NOT_EDITABLE
                    )
                    // Shared-with-me needs the non-editable tab, isEmptyState and the public-links
                    // preference together; my public links needs only the tab and the preference.
                    setVisibleOrGone(
                        requireView().findViewById(R.id.shared_with_me_suggestion),
                        tab == SearchTabState.SUGGESTIONS_NOT_EDITABLE && isEmptyState && Prefs.isPublicLinksEnabled()
                    )
                    setVisibleOrGone(
                        requireView().findViewById(R.id.my_public_links_suggestion),
                        tab == SearchTabState.SUGGESTIONS_NOT_EDITABLE && Prefs.isPublicLinksEnabled()
                    )

                    // A tab change does not re-emit suggestions, so album and date sections use
                    // the last held suggestion snapshot.
                    setVisibleOrGone(
                        requireView().findViewById(R.id.suggestions_albums),
                        tab == SearchTabState.SUGGESTIONS_EDITABLE
                                && !rootVM.suggestionsData.value?.albumSuggestions.isNullOrEmpty()
                    )
                    setVisibleOrGone(
                        requireView().findViewById(R.id.suggestions_dates),
                        tab == SearchTabState.SUGGESTIONS_EDITABLE
                                && !rootVM.suggestionsData.value?.calendarSuggestions.isNullOrEmpty()
                    )
                    setVisibleOrGone(
                        requireView().findViewById(R.id.search_stub),
                        tab == SearchTabState.SUGGESTIONS_NOT_EDITABLE
                    )

                    setVisibleOrGone(
                        toolbar?.findViewById(R.id.buttons_layout),
                        tab == SearchTabState.SUGGESTIONS_NOT_EDITABLE
                    )
                    // The back button is hidden only on the non-editable tab in the empty state.
                    // updateButtonsMargin must follow because it reads this visibility.
                    setVisibleOrGone(
                        toolbar?.findViewById(R.id.toolbar_back),
                        tab != SearchTabState.SUGGESTIONS_NOT_EDITABLE || !isEmptyState
                    )
                    updateButtonsMargin()

                    // Example: on the non-editable tab the public links label has no top padding
                    // and the list has a 20dp top margin; on other tabs the padding is 16dp and
                    // the margin is 0.
                    requireView().findViewById<AppCompatTextView>(R.id.public_links_txt)?.apply {
                        setPadding(
                            paddingLeft,
                            if (tab == SearchTabState.SUGGESTIONS_NOT_EDITABLE) 0 else dpToPx(16),
                            paddingRight,
                            paddingBottom
                        )
                    }
                    requireView().findViewById<NestedScrollViewIntercepted>(R.id.suggestions_layout)
                        ?.apply {
                            layoutParams = (this.layoutParams as ConstraintLayout.LayoutParams).apply {
                                topMargin =
                                    if (tab == SearchTabState.SUGGESTIONS_NOT_EDITABLE) dpToPx(20) else 0
                            }
                        }

                    updatePlaceholder(rootVM.searchQueryData.value)

                    // Both suggestion tabs go through showSuggestions; the flag is true only for
                    // the non-editable tab.
                    when (tab) {
                        SearchTabState.SUGGESTIONS_EDITABLE -> {
                            showSuggestions(false)
                        }
                        SearchTabState.SUGGESTIONS_NOT_EDITABLE -> {
                            showSuggestions(true)
                        }
                        SearchTabState.SEARCH_RESULTS -> {
                            // The clear button shows only when search is enabled and the view
                            // model's searchTabState reads SUGGESTIONS_EDITABLE.
                            setVisibleOrGone(
                                toolbar?.findViewById(R.id.toolbar_clear),
                                searchEnabled && rootVM.searchTabState == SearchTabState.SUGGESTIONS_EDITABLE
                            )
                            setVisibleOrGone(
                                requireView().findViewById<NestedScrollViewIntercepted>(R.id.suggestions_layout),
                                false
                            )

                            hideKeyboard(toolbarInput)

                            requireView().findViewById<SearchResultsView>(R.id.search_results).apply {
                                logVerbose("SearchResultsView", "SHOW SEARCH RESULTS")
                                // check throws IllegalStateException if the results view has no
                                // host fragment at this point.
                                check(hostFragment != null)

                                setVisibleOrGone(this, true)
                                // The results view is made visible in the loading state; the
                                // search-state observer supplies its data later.
                                state = State.LOADING
                            }
                        }
                    }
                }
            }
        }

        // Initial visibility for the two public-link entries, set before the tab collector first
        // runs.
        setVisibleOrGone(
            requireView().findViewById(R.id.shared_with_me_suggestion),
            Prefs.isPublicLinksEnabled() && isEmptyState
        )
        requireView().findViewById<ConstraintLayout>(R.id.shared_with_me_suggestion)
            .setOnClickListener(ClickHandler2(this, 22))
        setVisibleOrGone(
            requireView().findViewById(R.id.my_public_links_suggestion),
            Prefs.isPublicLinksEnabled()
        )
        requireView().findViewById<ConstraintLayout>(R.id.my_public_links_suggestion)
            .setOnClickListener(CleanerClickListener(this, 16))
        requireView().findViewById<ConstraintLayout>(R.id.deleted_suggestion)
            .setOnClickListener(ClickHandler(this, 24))
        // The app bar listener feeds appBarOffset, and the bottom navigation listener is removed
        // again in onDestroyView.
        appbarLayout?.addOnOffsetChangedListener(this)
        bottomNavBehavior?.addOffsetChangeListener(bottomNavOffsetListener)
        requireView().findViewById<SearchResultsView>(R.id.search_results).setFragment(this)

        // A blank placeholder turns the media filter off. The placeholder is not rebuilt on the
        // non-editable tab.
        rootVM.searchQueryData.observe(viewLifecycleOwner) { placeholderInfo ->
            if (placeholderInfo?.placeholderStr.isNullOrBlank()) {
                rootVM.mediaFilterActiveFlow.value = false
            }
            if (rootVM.searchTabFlow.value != SearchTabState.SUGGESTIONS_NOT_EDITABLE) {
                updatePlaceholder(placeholderInfo)
            }
        }
        // Idle, Results and Error subscribe to photo results, and Loading and Error subscribe to
        // album results, so Error subscribes to both. Photo pages pass through
        // PhotosHelper.insertSeparators before reaching the timeline.
        rootVM.searchStateData.observe(viewLifecycleOwner) { searchState ->
            if (searchState is SearchUiState.Idle || searchState is SearchUiState.Results || searchState is SearchUiState.Error) {
                rootVM.subscribeSearchPhotosFlow(viewLifecycleOwner) { pagingData ->
                    lifecycleScope.launchWhenStarted {
                        val separatedData = pagingData?.let { PhotosHelper.insertSeparators(it) }
                        view?.findViewById<SearchResultsView>(R.id.search_results)
                            ?.setTimelineData(separatedData)
                    }
                }
            }
            if (searchState is SearchUiState.Loading || searchState is SearchUiState.Error) {
                rootVM.subscribeSearchAlbumsFlow(viewLifecycleOwner) { pagingData ->
                    lifecycleScope.launchWhenStarted {
                        // A null page clears both album data arguments in the results view.
                        if (pagingData == null) {
                            view?.findViewById<SearchResultsView>(R.id.search_results)
                                ?.setAlbumsData(null, null)
                        } else {
                            // The callback gets the album count and returns whether the search
                            // went to a single album. Example: filter on with 1 album opens that
                            // album using the adapter's first item and returns true. With 3 albums
                            // the placeholder shows, the tab switches to results and the filter
                            // turns off. A count of 0 or the filter being off returns false with
                            // no change.
                            view?.findViewById<SearchResultsView>(R.id.search_results)
                                ?.setAlbumsData(pagingData) { itCount ->
                                    var isSearchingByAlbum = false
                                    if (rootVM.mediaFilterActive.value && itCount > 0) {
                                        if (itCount == 1) {
                                            isSearchingByAlbum = true

                                            setVisibleOrGone(placeholderView, false)
                                            setVisibleOrGone(toolbarInput, false)
                                            findNavController().navigate(
                                                R.id.fragment_open_album,
                                                bundleOf(
                                                    "album_item" to requireView().findViewById<SearchResultsView>(
                                                        R.id.search_results
                                                    ).albumsAdapter?.peek(
                                                        0
                                                    )
                                                )
                                            )
                                        } else {
                                            setVisibleOrGone(placeholderView, true)
                                            setVisibleOrGone(toolbarInput, false)
                                            rootVM.setSearchTabState(SearchTabState.SEARCH_RESULTS)
                                            rootVM.mediaFilterActiveFlow.value = false
                                        }
                                    }
                                    isSearchingByAlbum
                                }
                        }
                    }
                }
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.search_stub)
            .setOnTouchListener(SearchTouchListener(this))
    }

    /**
     * setText must run before the stream is built so the startWith seed is the restored text.
     * skipInitialValue drops the binding's own first emission so the seed is not repeated.
     * Example: stored "beach" emits "beach" and then each later edit.
     */
    override fun onResume() {
        toolbarInput!!.setText(rootVM.textData.value)
        searchSuggestionsMap =
            toolbarInput!!.textChanges().skipInitialValue().map { it.toString() }
                .startWith(toolbarInput!!.text.toString())
        // The previous subscription is disposed first, so only one search-action handler is active
        // per resume.
        searchObserver?.dispose()
        // Only IME_ACTION_SEARCH passes the predicate and is emitted to the handler below.
        searchObserver = toolbarInput!!.editorActions { actionId -> actionId == EditorInfo.IME_ACTION_SEARCH }
            .subscribe {
                // Blank input is ignored. The analytics event name depends on isEmptyState.
                if (!toolbarInput!!.text.isNullOrBlank()) {
                    AnalyticsTracker.logEvent(
                        null, if (isEmptyState) {
                            "photos_search_enter"
                        } else "familycloud_search_enter"
                    )
                    hideKeyboard(toolbarInput)
                    // The keyboard is already hidden; when offline, a toast shows and nothing else
                    // happens.
                    if (isOnlineOrShowToast()) {
                        requireView().findViewById<SearchResultsView>(R.id.search_results).apply {
                            canShowEmptyState = false
                            state = State.LOADING
                        }
                        // The input stays disabled until showSuggestions enables it again.
                        toolbarInput?.isEnabled = false
                        rootVM.apply {
                            resetSearchQuery()

                            // When suggestionsData has no value yet, no search is started.
                            suggestionsData.value?.let { searchContainer ->
                                val isNonEmptySearch =
                                    !searchContainer.addressSuggestions.isNullOrEmpty() || !searchContainer.calendarSuggestions.isNullOrEmpty()
                                            || !searchContainer.labelSuggestions.isNullOrEmpty()

                                if (isNonEmptySearch) {
                                    // The state event is set before the tab switch and the search,
                                    // so the searchStateData observer subscribes to the matching
                                    // result flows.
                                    searchStateEvents.value =
                                        if (hasAlbumSuggestions(searchContainer)) {
                                            SearchUiState.Error
                                        } else {
                                            SearchUiState.Results
                                        }

                                    setSearchTabState(SearchTabState.SEARCH_RESULTS)
                                    search.searchBySuggestions(searchContainer)

                                    collectPhotosSearchData()
                                    if (hasAlbumSuggestions(searchContainer)) {
                                        collectAlbumsSearchData()
                                    }
                                } else {
                                    if (hasAlbumSuggestions(searchContainer)) {
                                        searchStateEvents.value = SearchUiState.Loading(false)

                                        setSearchTabState(SearchTabState.SEARCH_RESULTS)
                                        search.searchBySuggestions(searchContainer)

                                        collectAlbumsSearchData()
                                    }
                                }
                            }
                        }
                    }
                }
            }

        // Suggestions are fetched from the new stream on every resume; super.onResume runs only
        // after the input is fully bound.
        rootVM.fetchSuggestions(searchSuggestionsMap!!)

        super.onResume()
    }

    /** Brings the results view up to date with the data it holds. */
    fun onDataChanged() {
        view?.findViewById<SearchResultsView>(R.id.search_results)?.updateViewVisibility()
    }

    /** Asks for suggestions again for the current input. */
    fun refreshSuggestions() {
        searchSuggestionsMap?.let { rootVM.fetchSuggestions(it) }
    }

    /**
     * The results view is detached and the search-action subscription disposed, so neither
     * outlives this view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        view?.findViewById<SearchResultsView>(R.id.search_results)?.apply {
            detachFragment()
        }
        searchObserver?.dispose()
        bottomNavBehavior?.removeOffsetChangeListener(bottomNavOffsetListener)
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        appBarOffset = verticalOffset
    }

    /**
     * On the results tab this clears the selection and turns off multiple choice in both
     * controllers. It scrolls the timeline by the negated host app bar offset (an offset of -40
     * scrolls by 40) and then restores the view's state.
     */
    override fun onActionModeDismissed() {
        super.onActionModeDismissed()
        if (rootVM.searchTabFlow.value == SearchTabState.SEARCH_RESULTS) {
            requireView().findViewById<SearchResultsView>(R.id.search_results).apply {
                resetSelection()
                itemController?.setMultipleChoiceMode(false)
                albumsController?.setMultipleChoiceMode(false)
                timelineRecycler?.scrollBy(0, -(hostFragment?.appBarOffset ?: 0))
                restoreState()
            }
        }
    }
}
