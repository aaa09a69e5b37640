/*
 * Shows one album's photos in a paged grid, or a flashbacks list when the flashbacksMode argument
 * is set, and lets the user rename the album, add photos, share it and select photos for batch
 * actions. Two flows are collected while the view is at least STARTED: an album-item flow that
 * refreshes the header, name field and toolbar, and a paging flow fed into photosAdapter. A
 * load-state listener on that adapter sets contentState, and contentState decides which of the
 * grid, spinner, empty panel and error panel is visible. Operation results come back through
 * handleSuccess, handleFailure and showProgress, which update album and the rename and
 * add-in-progress flags. onStart refetches the album and adds any photos picked on the add-photos
 * screen.
 */
package com.evsatro.evsatro.ui.photos.albums.content

import albums.actions.AlbumsActionEvents
import photos.action.PhotoAction
import albumcontent.AlbumContentFragmentArgs
import albumcontent.AlbumContentFragmentDirections
import albumcontent.AlbumMenuClickListener
import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.ItemAnimationEndListener
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.photos.flashbacks.FlashbacksListAdapter
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.photos.utils.TimelineType
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.isAllSuccess
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.requestFocusForEditText
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.evsatro.ui.view.FontEditText
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.timeline.MediaEventType
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.share.data.ShareOperationResult
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.shared.OperationState
import app.ui.shared.ScrollInfo
import dates.formatDateRange
import app.timeline.PhotoGridItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import preview.PreviewFragmentArgs
import search.SearchPlaceholderInfo
import grid.SpanChangeDetector

class AlbumContentFragment : PhotosBaseFragment() {
    override val toolbarLayoutRes: Int get() = R.layout.toolbar_album_content
    override val stubLayoutRes: Int get() = R.layout.fragment_album_content
    val args by navArgs<AlbumContentFragmentArgs>()
    /**
     * True when the fragment shows flashbacks instead of an album. It selects flashbacksAdapter
     * over photosAdapter, keeps pull-to-refresh off, skips album event collection, refetching and
     * name-field resets, and takes photo counts from vm.photosData.
     */
    private val isPersonalInstance: Boolean get() = args.flashbacksMode
    /**
     * PREVENT_WHEN_EMPTY holds back restoring the saved scroll position until the adapter has
     * items, so a paged list that starts empty can still return to its earlier position.
     */
    private val photosAdapter: AlbumContentAdapter by lazy {
        AlbumContentAdapter().apply { stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY }
    }
    private val flashbacksAdapter: FlashbacksListAdapter by lazy {
        FlashbacksListAdapter().apply {
            stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        }
    }
    /**
     * Built on first use. It needs album to be set and getAlbumContentFlow to return non-null, or
     * the !! throws. It is read only in the non-personal, non-rename branch of onViewReady.
     */
    private val albumFlow by lazy { vm.getAlbumContentFlow(album!!.id)!! }

    /**
     * Holds the current fetchAlbumContent subscription. reloadAlbum disposes it before starting a
     * new one, and onDestroyView disposes it.
     */
    private var reloadDisposable: Disposable? = null
    /**
     * Kept so onDestroyView can remove the exact listener instance that was added to
     * photosAdapter.
     */
    private var loadStateListener: ((CombinedLoadStates) -> Unit)? = null
    var itemInteractionController: ItemInteractionController? = null
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var spanChangeDetector: SpanChangeDetector
    /**
     * Set by both add-photos buttons before navigating away. onStart adds selectedPhotoItems to
     * the album only while it is set and then clears it, so the picked photos are sent once per
     * return.
     */
    var addPhotosOnStart: Boolean = false
    /**
     * True from a tap on the empty-panel add button, or from an AddItemsToAlbumAction progress,
     * until that action succeeds or fails. While it is set, an album with no loaded items shows
     * LOADING instead of EMPTY.
     */
    private var addPhotosInProgress = false

    // Rename layout properties
    var savedAlbumName: String? = null
    /**
     * Chooses the edit-name toolbar over the main toolbar in setupToolbar, and the empty text over
     * the untitled label in resetNameField. It starts equal to showRenameLayout and is cleared by
     * item taps and by entering selection mode.
     */
    var renameMode = false
    /**
     * Set while a rename request is pending, from renameAlbum until the next handleSuccess or
     * handleFailure. While set, resetNameField leaves the field alone, so the typed name is not
     * replaced by the album's stored description.
     */
    var renameInProgress = false
    /**
     * Read from the arguments in onCreate. When true the fragment acts as a rename screen: all
     * four content panels stay hidden, refresh is off, the name field is focused and renameAlbum
     * navigates back after submitting.
     */
    var showRenameLayout: Boolean = false
        private set

    // Views related properties
    private var addButton: AppCompatImageView? = null
    private var shareButton: View? = null

    // Source properties
    var album: AlbumItem? = null
        set(value) {
            // Each assignment also updates the toolbar share button when it exists. It is visible
            // only with public links enabled and a non-null album that is not yet shared and is
            // owned by the user. album is read after field is assigned, so it equals value.
            field = value
            shareButton?.let {
                it.setVisibleOrGone(
                    Prefs.isPublicLinksEnabled()
                            && value != null
                            && value.isShared.not()
                            && album?.isMyOwn == true
                )
            }
        }

    var contentState = State.LOADING
        set(value) {
            // Each assignment re-applies visibility. The grid, progress bar, empty panel and error
            // panel are shown for NOT_EMPTY, LOADING, EMPTY and ERROR respectively, and none of
            // them while showRenameLayout is set. Pull-to-refresh is enabled only for an album,
            // outside the rename layout, that is not loading.
            field = value
            view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.apply {
                isEnabled = isPersonalInstance.not() && showRenameLayout.not() && value !== State.LOADING
            }
            view?.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
                setVisibleOrGone(showRenameLayout.not() && value === State.NOT_EMPTY)
            }
            view?.findViewById<ContentLoadingProgressBar>(R.id.albums_update_indicator)?.apply {
                setVisibleOrGone(showRenameLayout.not() && value === State.LOADING)
            }
            view?.findViewById<ScrollView>(R.id.album_empty)?.apply {
                setVisibleOrGone(showRenameLayout.not() && value === State.EMPTY)
            }
            view?.findViewById<ScrollView>(R.id.error_message)?.apply {
                setVisibleOrGone(showRenameLayout.not() && value === State.ERROR)
            }
            // When the empty panel ends up visible, its button and text depend on write access.
            // Owners and users the album is shared with for editing see the add button and the
            // add-photos message. Anyone else gets an invisible button, which still takes its
            // space, and the read-only message.
            view?.findViewById<ScrollView>(R.id.album_empty)?.let {
                if (it.isVisible()) {
                    val writePermission = (album?.isMyOwn == true
                            || album?.isSharedForEdit == true)

                    view?.findViewById<AppCompatButton>(R.id.add_photos_btn)
                        ?.visibility = if (writePermission) View.VISIBLE else View.INVISIBLE

                    view?.findViewById<FontTextView>(R.id.empty_message)
                        ?.text = if (writePermission) {
                        getString(R.string.l_photos_emptyAlbumMessage)
                    } else {
                        getString(R.string.l_common_emptyAlbumMessage)
                    }
                }
            }
        }

    // Lifecycle methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the raw arguments bundle by key, next to the generated args. A missing key gives
        // false, or a null album.
        val args = arguments
        addPhotosOnStart = args?.getBoolean("add_photos_on_start") ?: false
        album = args?.getParcelable("album_item")
        showRenameLayout = args?.getBoolean("show_rename_layout", false) ?: false

        // In shared-link mode the host navigation fragment's lifecycle is handed to vm, which
        // shows either the user's own public links or the albums shared with the user, depending
        // on album ownership. Each choice has its own search placeholder text and icon.
        if (args?.getBoolean("sharedLinkMode", false) == true) {
            if (album?.isMyOwn == true) {
                vm.showMySharedAlbums(
                    getFindNavFragment().viewLifecycleOwner,
                    SearchPlaceholderInfo(
                        getString(R.string.a_photos_searchMyPublicLinks),
                        R.drawable.ic_search_my_public_links_ph,
                    ),
                )
            } else {
                vm.showSharedWithMe(
                    getFindNavFragment().viewLifecycleOwner,
                    SearchPlaceholderInfo(
                        getString(R.string.a_photos_searchSharedToMe),
                        R.drawable.ic_search_shared_to_me_ph,
                    ),
                )
            }
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // renameMode mirrors showRenameLayout before the first setupToolbar call, so the matching
        // toolbar layout is inflated.
        renameMode = showRenameLayout
        setupToolbar()
        resetNameField()
        setupToolbar()
        resetNameField()
        album?.let {
            // For an album, its item flow is collected while the view is at least STARTED.
            // collectLatest cancels handling of an older emission when a newer one arrives. A null
            // emission leads back through onBack. Any other emission becomes album, refreshes the
            // header, name field and toolbar buttons, and stops the refresh spinner.
            rootVM.albums.createAlbumItemFlow(it.id).also { flow ->
                val owner = viewLifecycleOwner
                owner.lifecycleScope.launch {
                    owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        flow.collectLatest { albumFromFlow ->
                            if (albumFromFlow == null) {
                                onBack()
                            } else {
                                album = albumFromFlow
                                updateAlbumInfo()
                                resetNameField()
                                this@AlbumContentFragment.view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                                    ?.isRefreshing = false
                                updateToolbarButtons()
                            }
                        }
                    }
                }
            }
        }
        requireView().findViewById<FontEditText>(R.id.album_name_text_edit).apply {
            // Submitting from the keyboard renames the album. Returning false leaves the default
            // editor action handling in place.
            setOnEditorActionListener { _, _, _ ->
                renameAlbum()
                return@setOnEditorActionListener false
            }
        }
        // Album events are collected only for albums, while STARTED. The collecting scope is
        // published in PhotosHelper.albumEventScope and cleared in onDestroyView.
        // AlbumEventCollector refetches the album for deleted, updated and changed events.
        if (!isPersonalInstance) {
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    PhotosHelper.albumEventScope = this
                    PhotosHelper.albumEvents.collect(AlbumEventCollector(this@AlbumContentFragment))
                }
            }
        }
        // The rename layout shows the underline fully expanded and focuses the name field. None of
        // the grid, listener or paging setup below runs in this mode, so spanChangeDetector and
        // layoutManager stay uninitialized there.
        if (showRenameLayout) {
            requireView().findViewById<View>(R.id.animated_bottom_line).scaleX = 1f
            requireView().findViewById<FontEditText>(R.id.album_name_text_edit).also {
                requestFocusForEditText(it)
            }
        } else {
            // Outside the rename layout the soft keyboard is kept hidden, and the detector's
            // callback passes its span count to updateSpanCount.
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            spanChangeDetector = SpanChangeDetector(requireContext(), requireView().findViewById(R.id.recycler_view)) {
                updateSpanCount(it)
            }
            requireView().findViewById<FontEditText>(R.id.album_name_text_edit).setOnFocusChangeListener { _, _ ->
                resetNameField()
            }
            // The grid starts with the detector's current span count. updateSpanCount then pushes
            // the same value into the adapter, so item widths match the column count from the
            // first layout.
            val columnCount = spanChangeDetector.spanCount
            layoutManager = GridLayoutManager(context, columnCount)
            // With motion event splitting off, a second finger cannot touch a different grid item
            // at the same time.
            requireView().findViewById<RecyclerView>(R.id.recycler_view).setMotionEventSplittingEnabled(false)
            requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
            updateSpanCount(layoutManager.spanCount)
            requireView().findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter =
                if (isPersonalInstance) flashbacksAdapter else photosAdapter
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .addItemDecoration(PhotoGridItemDecoration())
            requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
                // After item animations end, and once after the first layout pass, the toolbar is
                // rebuilt through a post to the view's message queue.
                itemAnimator = ItemAnimationEndListener {
                    this@AlbumContentFragment.view?.findViewById<RecyclerView>(R.id.recycler_view)?.post {
                        setupToolbar()
                    }
                }
            }
            requireView().findViewById<RecyclerView>(R.id.recycler_view).post {
                setupToolbar()
            }
            // The controller handles taps and multi-select for whichever adapter is active. The
            // adapter is given the same controller below, so its items report to it.
            itemInteractionController = ItemInteractionController(
                object : ItemInteractionController.SelectionListener {
                    override fun onMultipleChoiceModeChanged(enabled: Boolean) {
                        // Entering selection mode leaves rename mode, restores the name field,
                        // drops focus and starts from an empty selection. Both entering and
                        // leaving are passed on to setActionMode.
                        if (enabled) {
                            renameMode = false
                            setupToolbar()
                            resetNameField()
                            this@AlbumContentFragment.view
                                ?.findViewById<FontEditText>(R.id.album_name_text_edit)?.clearFocus()
                            selectedPhotoItems.clear()
                        }
                        setActionMode(enabled)
                    }

                    override fun onItemClick(view: View?, index: Int, item: Any?, key: Any?) {
                        renameMode = false
                        setupToolbar()
                        resetNameField()
                        // Only PhotoItem taps open the preview. The analytics screen name depends
                        // on whether rootVM.albums is the PhotoManager albums instance. The
                        // preview gets the album, the item, its index and a timeline type matching
                        // the instance.
                        if (item is PhotoItem) {
                            val analyticsScreenName = if (rootVM.albums === PhotoManager.albums) {
                                "photos_gallery_view"
                            } else {
                                "familycloud_gallery_view"
                            }
                            AnalyticsTracker.logEvent(null, analyticsScreenName)
                            vm.timeline.onMediaEvent(MediaEventType.OPEN, item)
                            findNavController().navigate(
                                R.id.fragment_preview,
                                PreviewFragmentArgs(
                                    album,
                                    item,
                                    index,
                                    if (isPersonalInstance) TimelineType.FLASHBACKS else TimelineType.NOT_FILTERED
                                ).toBundle(),
                                null,
                            )
                        }
                    }

                    override fun onSelectionChanged(enabled: Boolean, index: Int, item: Any?, key: Any?) {
                        // The selection map is keyed by the adapter key, and calls with a negative
                        // index or a null key are ignored. The title shows the controller's own
                        // selected count, not the size of the map.
                        if (index >= 0 && key != null) {
                            if (enabled) {
                                selectedPhotoItems[key] = item as PhotoItem
                            } else {
                                selectedPhotoItems.remove(key)
                            }
                            updateActionModeTitle(itemInteractionController!!.getSelectedCount())
                        }
                    }
                },
                if (isPersonalInstance) flashbacksAdapter else photosAdapter,
                true,
            )
            if (isPersonalInstance) {
                flashbacksAdapter.interactionController = itemInteractionController
            } else {
                photosAdapter.itemInteractionController = itemInteractionController
            }
            requireView().findViewById<AppCompatButton>(R.id.add_photos_btn).setOnClickListener {
                // Set before leaving so that, on return, an album with no items yet shows LOADING
                // instead of EMPTY, and the picked photos are added in onStart.
                addPhotosInProgress = true
                addPhotosOnStart = true
                // setPopUpTo with inclusive false pops the back stack down to an existing
                // add-photos destination, keeping that destination, before navigating.
                findNavController().navigate(
                    AlbumContentFragmentDirections.actionAlbumContentFragmentToAlbumAddPhotosFragment(
                        argAlbum = album!!
                    ),
                    NavOptions.Builder().run {
                        setPopUpTo(R.id.fragment_album_add_photos, false)
                        build()
                    }
                )
            }
            // In selection mode, more opens the photos sheet for the selected photos of this album.
            requireView().findViewById<AppCompatImageView>(R.id.action_btn_more).setOnClickListener(AlbumMenuClickListener(this, 1))
            // Share opens the link configuration dialog with the album and its current link as the
            // alias.
            requireView().findViewById<AppCompatImageView>(R.id.action_btn_share).setOnClickListener {
                findNavController().navigate(
                    AlbumContentFragmentDirections.actionAlbumToConfigureLinkDialog(
                        argAlbum = album,
                        alias = album?.sharedLinkItem?.link,
                        sharedLink = null,
                    )
                )
            }
            // The more button loses its end margin when the share button beside it is visible, and
            // gets 16dp otherwise. updateToolbarButtons repeats this after it changes share
            // visibility.
            val layoutParams = requireView().findViewById<AppCompatImageView>(R.id.action_btn_more)
                .layoutParams as LinearLayoutCompat.LayoutParams
            layoutParams.marginEnd = when {
                requireView().findViewById<AppCompatImageView>(R.id.action_btn_share).isVisible() -> 0
                else -> dpToPx(16)
            }
            requireView().findViewById<AppCompatImageView>(R.id.action_btn_more).layoutParams = layoutParams

            if (isPersonalInstance) {
                // Null or empty flashbacks data leaves for the photos home. Any other data sets
                // NOT_EMPTY and is submitted to the list.
                vm.photosData.observe(viewLifecycleOwner) { result ->
                    if (result.isNullOrEmpty()) {
                        findNavController().navigate(R.id.action_to_photos_home, null, null)
                    } else {
                        contentState = State.NOT_EMPTY
                        flashbacksAdapter.submitList(result)
                    }
                }
            } else {
                // State changes only when every load state is successful, except that a failed
                // refresh sets ERROR regardless. On a first load of a non-empty album, LOADING
                // holds until the adapter has items.
                val listener: (CombinedLoadStates) -> Unit = {
                    if (it.isAllSuccess()) {
                        // On the first load of a non-empty album the state stays LOADING until
                        // the first photos have arrived. Further pages load as the grid scrolls.
                        if (contentState === State.LOADING && album != null && album!!.photoCount > 0) {
                            // Waiting for loading the album content
                            if (photosAdapter.itemCount > 0) {
                                contentState = State.NOT_EMPTY
                            }
                        } else {
                            if (photosAdapter.itemCount > 0) {
                                contentState = State.NOT_EMPTY
                                // Re-applying the span count resets the adapter's item width and
                                // redraws decorations for the newly loaded items.
                                updateSpanCount(spanChangeDetector.spanCount)
                            } else {
                                // Example: with itemCount 0, a photoCount of 0 and no add in
                                // progress gives EMPTY. A photoCount of 3, or a tap on the add
                                // button just before, gives LOADING until items arrive.
                                contentState = if (album!!.photoCount == 0 && addPhotosInProgress.not()) {
                                    State.EMPTY
                                } else {
                                    State.LOADING
                                }
                            }
                        }
                    }
                    val refresh = it.refresh
                    if (refresh is LoadState.Error) {
                        // A failed refresh shows the error state
                        contentState = State.ERROR
                    }
                }
                loadStateListener = listener
                photosAdapter.addLoadStateListener(listener)
                // Paging data is collected while STARTED. collectLatest lets a newer PagingData
                // replace one whose submitData call is still suspended.
                albumFlow.let { flow ->
                    val owner = viewLifecycleOwner
                    owner.lifecycleScope.launch {
                        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                            flow.collectLatest {
                                photosAdapter.submitData(it)
                            }
                        }
                    }
                }
            }
            // Runs last so the action bar buttons reflect the album as received in the arguments.
            updateToolbarButtons()
        }
        if (isPersonalInstance) {
            requireView().findViewById<FontEditText>(R.id.album_name_text_edit).apply {
                // A personal instance takes its title from the app-wide flashbacks content and cannot be
                // renamed here.
                setText(App.instance.flashbacksContent.value.content?.title)
                isEnabled = false
            }
        }
        // Initial state: NOT_EMPTY when there is already something to show, LOADING otherwise. For
        // example, photosData with 5 items gives NOT_EMPTY, while a null photosData maps to 0 and
        // gives LOADING. For albums, an adapter that kept its items from an earlier view gives
        // NOT_EMPTY.
        contentState = if ((if (isPersonalInstance) vm.photosData.value?.size?.takeIf { it > 0 }
                ?: 0 else photosAdapter.itemCount) > 0) State.NOT_EMPTY else State.LOADING
    }

    override fun onResume() {
        super.onResume()
        // Clears focus on each resume. Outside the rename layout, if the field had focus, its
        // focus listener then resets the name.
        requireView().findViewById<FontEditText>(R.id.album_name_text_edit).clearFocus()
    }

    override fun onStart() {
        super.onStart()
        logVerbose(TAG, "onStart")
        // Each start refetches the album content, so returning from another screen shows current
        // data.
        reloadAlbum()
        updateAlbumInfo()
        // Photos picked on the add-photos screen are in selectedPhotoItems. They are added only
        // when the flag was set before leaving, and the flag is cleared either way.
        if (addPhotosOnStart && selectedPhotoItems.isNotEmpty()) {
            vm.addItemsToAlbum(album!!.id, selectedPhotoItems.values.toList())
        }
        addPhotosOnStart = false
    }

    override fun onStop() {
        // Remember the scroll position of the opened album
        if (vm.currentAlbumId != null) {
            // The first visible position and its top offset let the host restore the exact scroll,
            // with 0 when no view exists at that position. Without an open album id the stored
            // state goes back to the top.
            val position = layoutManager.findFirstVisibleItemPosition()
            val top = layoutManager.findViewByPosition(position)?.top ?: 0
            navActivityViewModel.secondaryScrollState = ScrollInfo(position, top)
        } else {
            navActivityViewModel.secondaryScrollState = ScrollInfo(0, 0)
        }
        super.onStop()
    }

    override fun onDestroyView() {
        // The published event scope is dropped and the pending fetch is disposed. The load-state
        // listener is removed because photosAdapter is a fragment property and outlives the view.
        PhotosHelper.albumEventScope = null
        reloadDisposable?.dispose()
        loadStateListener?.let { photosAdapter.removeLoadStateListener(it) }
        loadStateListener = null
        super.onDestroyView()
    }

    override fun onActionModeStarted() {
        // The bar of buttons for selected photos is shown and shifted down by the app bar height
        // before the base class starts action mode.
        view?.findViewById<LinearLayoutCompat>(R.id.photos_action_btns)?.let {
            it.setVisibleOrGone(true)
            it.translationY = getAppBarHeight.toFloat()
        }
        super.onActionModeStarted()
    }

    override fun onActionModeDismissed() {
        view?.findViewById<LinearLayoutCompat>(R.id.photos_action_btns)?.let {
            it.setVisibleOrGone(false)
        }
        // Hides the selection buttons and turns off multiple choice mode in the controller.
        itemInteractionController?.setMultipleChoiceMode(false)
    }

    override fun onToolbarReady(root: MaterialToolbar) {
        setupToolbar()
    }

    /**
     * Rebuilds the toolbar from one of two layouts and rebinds its buttons. It runs on toolbar
     * readiness, after item animations, on taps and on mode changes, and each run reads the
     * current album. The album title is shown only in rename mode.
     */
    fun setupToolbar() {
        view?.findViewById<AppCompatTextView>(R.id.album_title)?.let {
            it.setVisibleOrGone(renameMode)
        }

        // RENAME
        fun initRenameButtons(view: View?) {
            view?.apply {
                findViewById<View>(R.id.rename_close)?.setOnClickListener {
                    onBack()
                }
                findViewById<View>(R.id.rename_confirm)?.setOnClickListener {
                    renameAlbum()
                }
            }
        }
        if (renameMode) {
            // When the base class's setupToolbar returns null, no buttons are bound.
            setupToolbar(R.layout.toolbar_album_edit_name)?.let { initRenameButtons(it) }
        } else {
            // MAIN
            setupToolbar(R.layout.toolbar_album_content)?.apply {
                findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
                    onBack()
                }
                // addButton and shareButton keep references to this layout's views, so the album
                // setter, updateAddButton and updateToolbarButtons can change them later.
                addButton = findViewById(R.id.ab_action_add)
                updateAddButton()

                shareButton = findViewById<View>(R.id.ab_action_share)?.also {
                    it.setVisibleOrGone(
                        Prefs.isPublicLinksEnabled()
                                && album.let { item -> item != null && item.isShared.not() && item.isMyOwn }
                    )
                }
                shareButton?.setOnClickListener {
                    findNavController().navigate(
                        AlbumContentFragmentDirections.actionAlbumToConfigureLinkDialog(
                            argAlbum = album,
                            alias = album?.sharedLinkItem?.link,
                            sharedLink = null,
                        )
                    )
                }

                findViewById<View>(R.id.ab_action_rename)?.also {
                    // Rename is offered only for albums that are not season albums, are shared for
                    // editing and are not owned by the user. Tapping it leaves this screen and
                    // opens the rename fragment with the rename layout set.
                    val showRenameButton = album != null
                            && PhotosHelper.isSeasonAlbum(album!!).not()
                            && album?.isSharedForEdit == true
                            && album?.isMyOwn == false

                    it.setVisibleOrGone(showRenameButton)
                    it.setOnClickListener {
                        onBack()
                        findNavController().navigate(
                            AlbumContentFragmentDirections.actionToRenameAlbumFragment(
                                argAlbum = album!!,
                                argShowRenameLayout = true,
                            )
                        )
                    }
                }

                findViewById<View>(R.id.ab_action_more)?.also {
                    // More is offered only to the owner, and its click listener is set only while
                    // it is visible.
                    it.setVisibleOrGone(album != null && album?.isMyOwn == true)
                    if (it.isVisible()) {
                        it.setOnClickListener {
                            findNavController().navigate(
                                AlbumContentFragmentDirections.actionToAlbumContentMenu(
                                    argAlbum = album
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    fun updateAddButton() {
        // Add appears for non-season albums the user owns or may edit. In the flashbacks instance
        // it uses the create-album icon. A tap sets addPhotosOnStart, so onStart adds the picked
        // photos on return.
        addButton?.let {
            it.setVisibleOrGone(
                album.let { item -> item != null && PhotosHelper.isSeasonAlbum(item).not() }
                        && (album?.isSharedForEdit == true || album?.isMyOwn == true)
            )
            if (it.isVisible()) {
                it.setImageResource(
                    if (isPersonalInstance) R.drawable.ic_menu_create_album else R.drawable.ab_ic_albums_add
                )
                it.setOnClickListener {
                    // The photos picked there are added in onStart on return.
                    addPhotosOnStart = true
                    findNavController().navigate(
                        AlbumContentFragmentDirections.actionAlbumContentFragmentToAlbumAddPhotosFragment(
                            argAlbum = album!!
                        ),
                        NavOptions.Builder().run {
                            setPopUpTo(R.id.fragment_album_add_photos, false)
                            build()
                        }
                    )
                }
            }
        }
    }

    fun updateToolbarButtons() {
        // The name field is editable for owned non-season albums, or for albums shared for
        // editing. Two share controls are updated: the selection-bar share shows for any owned
        // album with public links on, and the toolbar share shows only for an owned album that is
        // not yet shared.
        requireView().findViewById<FontEditText>(R.id.album_name_text_edit).isEnabled =
            (album?.isMyOwn == true && PhotosHelper.isSeasonAlbum(album!!).not())
                    || album?.isSharedForEdit == true
        requireView().findViewById<AppCompatImageView>(R.id.action_btn_share)
            .setVisibleOrGone(Prefs.isPublicLinksEnabled() && album?.isMyOwn == true)
        val layoutParams = requireView().findViewById<AppCompatImageView>(R.id.action_btn_more)
            .layoutParams as LinearLayoutCompat.LayoutParams
        layoutParams.marginEnd = when {
            requireView().findViewById<AppCompatImageView>(R.id.action_btn_share).isVisible() -> 0
            else -> dpToPx(16)
        }
        requireView().findViewById<AppCompatImageView>(R.id.action_btn_more).layoutParams = layoutParams
        shareButton?.setVisibleOrGone(
            Prefs.isPublicLinksEnabled()
                    && album?.isShared == false
                    && album?.isMyOwn == true
        )
        updateAddButton()
    }

    fun updateSpanCount(spanCount: Int) {
        // Keeps the adapter and the layout manager on one column count. The adapter gets the item
        // width for that count, notifyDataSetChanged rebinds every cell at the new width, and then
        // the grid is laid out again and its decorations recomputed.
        if (isPersonalInstance) {
            flashbacksAdapter.displayMode = PhotosHelper.calcPhotoItemWidth(spanCount)
            flashbacksAdapter.selectionMode = spanCount
            flashbacksAdapter.notifyDataSetChanged()
        } else {
            photosAdapter.viewMode = PhotosHelper.calcPhotoItemWidth(spanCount)
            photosAdapter.spanCount = spanCount
            photosAdapter.notifyDataSetChanged()
        }
        layoutManager.spanCount = spanCount
        layoutManager.requestLayout()
        invalidateRecyclerView()
    }

    // Navigate methods
    fun onBack() {
        // Clears the view model's current album and page flow before leaving. It then goes to the
        // photos home when clearBackStack is set, and navigates back otherwise.
        vm.currentAlbumId = null
        vm.currentPageFlow = null
        if (clearBackStack) {
            findNavController().navigate(R.id.action_to_photos_home, null, null)
        } else {
            navigateBackSafely()
        }
    }

    // Actions
    fun invalidateRecyclerView() {
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.invalidateItemDecorations()
    }

    fun reloadAlbum() {
        logVerbose(TAG, "reloadAlbum")
        // Only for albums: cancels any earlier fetch and starts a new one, observed on the main
        // thread. On error it stops the refresh spinner and logs the exception with report set. On
        // success it only logs, and the album-item flow stops the spinner on its next emission.
        if (isPersonalInstance.not()) {
            reloadDisposable?.dispose()
            reloadDisposable = rootVM.albums.fetchAlbumContent(album!!.id).completable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                            ?.apply { isRefreshing = false }
                        App.logException(it, "fetchAlbumContent", report = true)
                    },
                    onComplete = {
                        logVerbose(TAG, "fetchAlbumContent completed")
                    },
                )
        }
    }

    fun renameAlbum() {
        // In the rename layout the name comes from the field. Otherwise it also comes from the
        // field, falling back to savedAlbumName when there is no view.
        val name = if (showRenameLayout) {
            view?.findViewById<FontEditText>(R.id.album_name_text_edit)?.text.toString()
        } else {
            view?.findViewById<FontEditText>(R.id.album_name_text_edit)?.text?.toString() ?: savedAlbumName
        }
        // A request is sent only when the name differs from the album's description.
        // renameInProgress then holds resetNameField off until the result arrives. The rename
        // layout closes whether or not anything changed.
        if (name != album!!.description) {
            renameInProgress = true
            view?.findViewById<FontEditText>(R.id.album_name_text_edit)?.apply {
                setText(name)
            }
            vm.renameAlbum(album!!, name)
        }
        if (showRenameLayout) {
            navigateBackSafely()
        }
    }

    override fun handleAction(action: AlbumsActionEvents) {
        // AlbumChosen focuses the name field, and every other event goes to the base handler.
        when (action) {
            is AlbumsActionEvents.AlbumChosen -> {
                requestFocusForEditText(requireView().findViewById<FontEditText>(R.id.album_name_text_edit))
            }
            else -> {
                super.handleAction(action)
            }
        }
    }

    override fun onPullToRefresh() {
        // Pull-to-refresh refetches the album through the same path as onStart.
        reloadAlbum()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The check skips the update in the rename layout, where the detector and the layout
        // manager are never created.
        if (::spanChangeDetector.isInitialized) {
            updateSpanCount(spanChangeDetector.spanCount)
        }
    }

    override fun handleSuccess(result: OperationState.Loading<PhotoAction>) {
        logVerbose(TAG, "handleSuccess $result")
        // Every success ends a pending rename first. Results that change the album take it from
        // result.metadata, which must then be an AlbumItem for the cast to pass. Removing items
        // from the album leaves the screen.
        renameInProgress = false
        super.handleSuccess(result)
        when (result.value) {
            is PhotoAction.TimelineItemsAction -> {
                invalidateRecyclerView()
                reloadAlbum()
            }
            is PhotoAction.AlbumItemsAction -> {
                album = result.metadata as AlbumItem
                invalidateRecyclerView()
                updateAlbumInfo()
            }
            is PhotoAction.ShareAlbumAction -> {
                // copy keeps every other field, and a null album stays null. The refetch then
                // loads the content with the new share state.
                album = album?.copy(
                    isShared = true,
                    sharedLinkItem = (result.metadata as ShareOperationResult).sharedLinkItem,
                )
                reloadAlbum()
            }
            is PhotoAction.ShareLinkAction -> {
                album = album?.copy(
                    isShared = false,
                    sharedLinkItem = null,
                )
                reloadAlbum()
            }
            is PhotoAction.RemoveFromAlbumAction -> {
                onBack()
            }
            is PhotoAction.AddItemsToAlbumAction -> {
                addPhotosInProgress = false
                album = result.metadata as AlbumItem
                invalidateRecyclerView()
                updateAlbumInfo()
            }
            is PhotoAction.AlbumItemAction -> {
                album = result.metadata as AlbumItem
                resetNameField()
            }
            else -> {}
        }
    }

    fun updateAlbumInfo() {
        // Builds the header line as a date range followed by the photo count, and shows it only
        // when the count is positive. Albums supply the range and count themselves. Flashbacks use
        // the first and last items of photosData, with 0 when data is missing. Example: an album
        // with 3 photos shows its date range, a comma and the plural text for 3.
        val photoCount = if (isPersonalInstance) {
            vm.photosData.value?.size ?: 0
        } else {
            album!!.photoCount
        }
        view?.findViewById<AppCompatTextView>(R.id.album_info)?.let {
            it.setVisibleOrGone(photoCount > 0)
        }
        view?.findViewById<AppCompatTextView>(R.id.album_info)?.also {
            if (it.isVisible()) {
                it.text = StringBuilder().append(
                    formatDateRange(
                        if (isPersonalInstance) {
                            vm.photosData.value?.firstOrNull()?.createdAt ?: 0L
                        } else {
                            album!!.firstPhotoCreatedAt
                        },
                        if (isPersonalInstance) {
                            vm.photosData.value?.lastOrNull()?.createdAt ?: 0L
                        } else {
                            album!!.lastPhotoCreatedAt
                        },
                    )
                ).append(", ")
                    .append(resources.getQuantityString(R.plurals.a_common_photosCount, photoCount, photoCount))
                    .toString()
            }
        }
    }

    override fun handleFailure(failure: OperationState.Failure<PhotoAction>): Boolean {
        // Ends a pending rename and lets the base class handle the failure. AlbumItemAction and
        // AddItemsToAlbumAction failures are then reported as handled (true) after restoring the
        // name or clearing the add flag. Any other action returns the base result.
        logVerbose(TAG, "handleFailure $failure")
        renameInProgress = false
        val result = super.handleFailure(failure)
        when (failure.value) {
            is PhotoAction.AlbumItemAction -> resetNameField()
            is PhotoAction.AddItemsToAlbumAction -> addPhotosInProgress = false
            else -> return result
        }
        return true
    }

    override fun showProgress(progress: OperationState.Success<PhotoAction>) {
        logVerbose(TAG, "handleInProgress $progress")
        super.showProgress(progress)
        // An add in progress sets addPhotosInProgress, so the load-state listener shows LOADING
        // rather than EMPTY for an album with no loaded items yet.
        when (progress.value) {
            is PhotoAction.AddItemsToAlbumAction -> addPhotosInProgress = true
            else -> {}
        }
    }

    // Restores the album name in the name field
    fun resetNameField() {
        // Skipped during a rename request and for flashbacks, whose field is fixed, and album must
        // be non-null here. The current text is saved first as the fallback for renameAlbum. A
        // blank description shows an empty field in rename mode and the untitled label otherwise.
        if (renameInProgress.not() && isPersonalInstance.not()) {
            view?.findViewById<FontEditText>(R.id.album_name_text_edit)?.let {
                savedAlbumName = it.text.toString()
                val albumName = if (album!!.description.isNullOrBlank()
                        .not()
                ) album!!.description else if (renameMode) "" else getString(R.string.l_common_untitledAlbum)
                it.setText(albumName)
                val text = it.text

                // Cursor moves in last position
                if (text.isNullOrEmpty().not() && showRenameLayout) {
                    it.setSelection(text!!.length)
                }
            }
        }
    }

    /**
     * Back presses go through the base class's backPressHandler to onBack.
     */
    private val onBackPressedCallback = ::onBack
    override val backPressHandler: (() -> Any?)? get() = onBackPressedCallback
}
