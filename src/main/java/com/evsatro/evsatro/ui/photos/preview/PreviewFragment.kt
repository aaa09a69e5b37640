/*
 * Shows a full-screen, swipeable pager of the photos and videos from an album, a timeline paging
 * flow or the flashbacks list, and acts on the shown item through restore, delete, share,
 * download, add-to-timeline and an action sheet. Data from rootVM flows into the
 * PreviewPagerAdapter, and a load-state listener calls doInit once the data first covers the
 * opened position; doInit finds the opened item, attaches the adapter and jumps to it. Each page
 * selection goes through setupPage, which pauses playback, sets up the single shared ExoPlayer for
 * video pages and reports a view event after the first page. Player window, position and autoPlay
 * are kept in fields across pause, view destruction and saved state, so preparePlayer can resume
 * where playback stopped. Tapping a page, or the player controller showing and hiding, toggles the
 * overlays and system bars through showControls and hideControls.
 */
package com.evsatro.evsatro.ui.photos.preview

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import androidx.navigation.fragment.navArgs
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import photos.action.PhotoAction

import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.tool.sysNavBarHeight
import com.evsatro.evsatro.tool.statusBarHeight
import com.evsatro.evsatro.tool.hasNavigationBar
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.photos.utils.TimelineType
import com.evsatro.evsatro.ui.utils.SpinnerImageView
import com.evsatro.evsatro.ui.utils.animateAlpha
import com.evsatro.evsatro.ui.utils.isAllSuccess
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.timeline.MediaEventType
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView

import app.ui.shared.OperationState

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import preview.PreviewFragmentArgs
import preview.PreviewPagerAdapter

import com.telkomsigma.mobilecloudbisnis.R

/**
 * Implements PlayerControlView.VisibilityListener so that the video controller showing or hiding
 * drives the same overlays as a tap does.
 */
class PreviewFragment : PhotosBaseFragment(), PlayerControlView.VisibilityListener {

    /**
     * Adapter index of the item to open. It comes from saved state or nav args, is refreshed in
     * onStop, and doInit clamps it to itemCount - 1.
     */
    var showPosition: Int = 0
    /**
     * The opened item. doInit compares it with == against peeked items to locate it when the list
     * has shifted since the index was taken.
     */
    var showPhotoItem: PhotoItem? = null

    override val showsToolbar: Boolean = true
    override val isFullscreen: Boolean = true


    override val stubLayoutRes: Int
        get() = R.layout.fragment_preview_media

    /**
     * Back presses go through close(), so the selection is cleared and album previews return to
     * their album screen.
     */
    private val onBackPressedCallback: () -> Unit = {
        close()
    }

    val args by navArgs<PreviewFragmentArgs>()
    /**
     * When set, the pager reads the album content flow, the menu follows album ownership, and
     * close() returns to the album. handleSuccess can replace it.
     */
    var albumItem: AlbumItem? = null

    /**
     * navigate returns Unit, so the elvis branch runs only when albumItem is null. An album
     * preview navigates to the album screen with the album under "album_item", and any other
     * preview goes back.
     */
    fun close() {
        selectedPhotoItems.clear()
        albumItem?.let {
            findNavController().navigate(
                R.id.action_preview_to_album,
                bundleOf("album_item" to it)
            )
        } ?: navigateBackSafely()
    }

    override val backPressHandler: (() -> Any?)? get() = onBackPressedCallback

    /**
     * Pending fetch of remote video content. It is disposed before each new fetch and in
     * onDestroyView, so a late result cannot prepare the player into a discarded view.
     */
    var contentSubscription: Disposable? = null

    /**
     * One player shared by all video pages. setupPlayerView creates it lazily, and onDestroyView
     * releases it after copying its position.
     */
    var player: ExoPlayer? = null

    /**
     * Flipped by showControls and hideControls; the page tap callback reads it to decide which one
     * to call.
     */
    private var controlsVisible = true

    /**
     * Kept so onDestroyView can detach it, because the adapter is lazy on the fragment and
     * outlives each view.
     */
    private var loadStateListener: ((CombinedLoadStates) -> Unit)? = null

    /**
     * Created once per fragment and reattached to each new pager by doInit, so its paging state
     * survives view recreation.
     */
    val adapter: PreviewPagerAdapter by lazy {
        // The first callback toggles the overlays on tap, and the second closes the preview. The
        // third fades the overlays with swipe progress: at progress 0.2 the alpha is 1 - 0.6 =
        // 0.4, and it reaches 0 at progress one third.
        PreviewPagerAdapter(
            { if (controlsVisible) hideControls() else showControls() },
            { close() }
        ) { _, _, progress ->
            // Fade the overlays out while the page is being swiped away
            view?.findViewById<FrameLayout>(R.id.menu_layout)?.alpha = 1 - 3 * progress
            view?.findViewById<ConstraintLayout>(R.id.view_media_title_bar)?.alpha = 1 - progress * 3
        }.apply {
            // The pager restores its saved scroll state only once the adapter has items, so a
            // restored position is not spent on an empty list.
            stateRestorationPolicy =
                RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        }
    }

    /**
     * Asserts both the album and its flow are non-null. It is read only in the albumItem != null
     * branch of onViewReady.
     */
    private val albumFlow by lazy {
        rootVM.getAlbumContentFlow(albumItem!!.id)!!
    }

    /**
     * Saved state wins over nav args for every value. The keys match those written in
     * onSaveInstanceState, and the player values default to the start of the first window.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        autoPlay = savedInstanceState?.getBoolean("exo_auto_play", autoPlay) ?: autoPlay
        playerWindow = savedInstanceState?.getInt("exo_window", 0) ?: 0
        playerPosition = savedInstanceState?.getLong("exo_position", 0L) ?: 0L
        showPosition = savedInstanceState?.getInt("show_position") ?: args.photoPosition
        showPhotoItem =
            savedInstanceState?.getParcelable("show_photo_item") ?: args.photoItem
        albumItem =
            savedInstanceState?.getParcelable("album_item") ?: args.albumItem
        logVerbose(TAG, "showPosition = $showPosition showPhotoItem = $showPhotoItem")
    }

    override fun onDestroyView() {
        // Undoes the rotation unlock done in onViewReady.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Dropped before the view goes away, so that page selections no longer reach setupPage for
        // a dead pager.
        requireView().findViewById<ViewPager2>(R.id.view_pager2)?.unregisterOnPageChangeCallback(pageChangeCallback)
        // Player position is copied into the fields before the player is dropped, so the next
        // preparePlayer resumes from it. autoPlay was taken in onPause, before the pause.
        if (player != null) {
            playerPosition = player!!.currentPosition
            playerWindow = player!!.currentWindowIndex
            player!!.release()
            player = null
        }
        // Cancels any content fetch still pending, so preparePlayer is not called for the
        // discarded view.
        contentSubscription?.dispose()
        // The listener captures this view's state, so it is removed and a new one is added in the
        // next onViewReady.
        loadStateListener?.let { adapter.removeLoadStateListener(it) }
        loadStateListener = null
        // Stops system bar changes from calling showControls once the view is gone.
        activity?.window?.decorView?.setOnSystemUiVisibilityChangeListener(null)
        super.onDestroyView()
    }

    /**
     * Records whether playback was running before pausing it, so a later preparePlayer restores
     * that choice rather than the paused state.
     */
    override fun onPause() {
        super.onPause()
        player?.let { autoPlay = it.playWhenReady }
        player?.pause()
    }

    /**
     * initDone and firstPageSeen are reset because each new view needs doInit to attach the
     * adapter to its pager again.
     */
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        logVerbose(TAG, "args.timelineType = ${args.timelineType}")
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        initDone = false
        firstPageSeen = false

        // Hidden until doInit finds the opened item. Two offscreen pages on each side keep the
        // neighbouring page views bound.
        requireView().findViewById<ViewPager2>(R.id.view_pager2).apply {
            visibility = View.INVISIBLE
            offscreenPageLimit = 2
            registerOnPageChangeCallback(pageChangeCallback)
        }

        requireView().findViewById<ConstraintLayout>(R.id.view_media_title_bar).apply {
            // Content draws under the status bar (FLAG_LAYOUT_NO_LIMITS from onStart), so the
            // title bar is pushed down by its height.
            translationY = statusBarHeight.toFloat()
        }

        requireView().findViewById<FrameLayout>(R.id.menu_layout)?.apply {
            // Raised above the navigation bar when there is one. onConfigurationChanged repeats
            // this after rotation.
            translationY = if (hasNavigationBar(null)) {
                -sysNavBarHeight.toFloat()
            } else 0F
        }

        // Example of the menu rules: in your own album outside the deleted timeline, more, remove
        // and share show, while restore, download and add-to-timeline are hidden. A read-only
        // album shows download and add-to-timeline instead of remove and share.
        requireView().findViewById<AppCompatImageButton>(R.id.menu_restore).setVisibleOrGone(
            args.timelineType == TimelineType.DELETED
        )
        requireView().findViewById<AppCompatImageButton>(R.id.menu_more).setVisibleOrGone(
            args.timelineType != TimelineType.DELETED
        )
        requireView().findViewById<AppCompatImageButton>(R.id.menu_remove).setVisibleOrGone(!isAlbumReadOnly())
        requireView().findViewById<AppCompatImageButton>(R.id.menu_share).setVisibleOrGone(
            args.timelineType != TimelineType.DELETED && !isAlbumReadOnly()
        )
        requireView().findViewById<AppCompatImageButton>(R.id.menu_download).setVisibleOrGone(isAlbumReadOnly())
        requireView().findViewById<AppCompatImageButton>(R.id.menu_add_to_timeline).setVisibleOrGone(isAlbumReadOnly())
        requireView().findViewById<AppCompatImageView>(R.id.back_btn).setOnClickListener {
            close()
        }
        // Flashbacks come as a plain list, wrapped as a single PagingData. An empty or null list
        // leaves the preview, and submission waits until the fragment is resumed.
        if (args.timelineType == TimelineType.FLASHBACKS) {
            rootVM.photosData.observe(viewLifecycleOwner) { list ->
                lifecycleScope.launchWhenResumed {
                    if (list.isNullOrEmpty()) {
                        navigateBackSafely()
                    } else {
                        adapter.submitData(PagingData.from(list))
                    }
                }
            }
        } else {
            // Album previews use the album flow. Otherwise the type's ordinals 1 and 2 read the
            // filtered timeline and every other type reads the full timeline.
            val flow = when {
                albumItem != null -> albumFlow
                else -> when (args.timelineType.ordinal) {
                    1, 2 -> rootVM.timelineFilteredFlow
                    else -> rootVM.timelineFlow
                }
            }
            // Collects only while the view is started, and collectLatest drops an unfinished
            // submission when newer data arrives. Null emissions are skipped.
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.whenStarted {
                    flow.collectLatest { data ->
                        if (data != null) {
                            adapter.submitData(lifecycle, data)
                        }
                    }
                }
            }
        }

        // Selection is keyed by id, so the current item is added at most once. It is cleared when
        // the restore job finishes, however it ends.
        requireView().findViewById<AppCompatImageButton>(R.id.menu_restore).setOnClickListener {
            currentPhotoItem?.let { selectedPhotoItems.put(it.id, it) }
            if (selectedPhotoItems.isNotEmpty()) {
                rootVM.restoreItems(selectedPhotoItems.map { it.value }).invokeOnCompletion {
                    selectedPhotoItems.clear()
                }
            }
        }
        requireView().findViewById<AppCompatImageButton>(R.id.menu_more).setOnClickListener {
            // Taps are ignored while hideControls has the overlays hidden.
            if (!controlsVisible) return@setOnClickListener
            // The preview acts on the shown item only: it becomes the selection, and the photo
            // action sheet opens in its full-screen form for it.
            val item = currentPhotoItem ?: return@setOnClickListener
            selectedPhotoItems.clear()
            // The shown item becomes the only selection before the sheet opens.
            selectedPhotoItems[item.id] = item
            TimelineActionSheet().apply {
                arguments = bundleOf(
                    "full_screen" to true,
                    "album_item" to albumItem,
                    "flashbacks_mode" to (args.timelineType == TimelineType.FLASHBACKS)
                )
            }.show(requireActivity().supportFragmentManager, "PhotosActionSheet")
        }
        requireView().findViewById<AppCompatImageButton>(R.id.menu_remove).setOnClickListener {
            currentPhotoItem?.let { selectedPhotoItems.put(it.id, it) }
            // Example: with one selected item the quantity string takes its singular form, and
            // that text goes into the confirm message.
            if (selectedPhotoItems.isEmpty()) return@setOnClickListener
            // Deleting always asks first; the items go only on the positive answer.
            val deleteText = requireContext().resources.getQuantityString(
                R.plurals.sure_you_want_delete,
                selectedPhotoItems.size, selectedPhotoItems.size
            )
            Dialogs.showMessageDialog(
                requireContext(),
                getString(R.string.delete_items_confirm, deleteText),
                null,
                R.string.common_delete,
                R.string.common_cancel,
                object : Dialogs.DialogCallback {
                    override fun onPositiveClick() {
                        // The selection is cleared only after the delete job finishes, so the
                        // items passed in stay intact while it runs.
                        rootVM.deleteItems(selectedPhotoItems.map { it.value }).invokeOnCompletion {
                            selectedPhotoItems.clear()
                        }
                    }

                    override fun onDismissed() {}
                },
            )
        }
        requireView().findViewById<AppCompatImageButton>(R.id.menu_share).setOnClickListener {
            currentPhotoItem?.let { selectedPhotoItems.put(it.id, it) }
            if (selectedPhotoItems.isNotEmpty()) {
                // Unlike restore and delete, the selection is not cleared here.
                rootVM.shareSelected(selectedPhotoItems.map { it.value })
            }
        }
        requireView().findViewById<AppCompatImageButton>(R.id.menu_add_to_timeline)
            .setOnClickListener {
                currentPhotoItem?.let { selectedPhotoItems.put(it.id, it) }
                // Only read-only album previews show this button.
                if (selectedPhotoItems.isNotEmpty()) addToTimeline()
            }
        requireView().findViewById<AppCompatImageButton>(R.id.menu_download).setOnClickListener {
            currentPhotoItem?.let { selectedPhotoItems.put(it.id, it) }
            // Launches the download launcher owned by the navigation fragment, with no input. The
            // selection made here is what it acts on.
            if (selectedPhotoItems.isNotEmpty()) getFindNavFragment().activityLauncher.launch(null)
        }
        // Reacts only when every load state succeeded; a failed source refresh is retried instead.
        val listener: (CombinedLoadStates) -> Unit = { lp ->
            if (lp.isAllSuccess()) {
                logVerbose(TAG, "loaded initDone = $initDone adapter.itemCount = ${adapter.itemCount}")
                // For an album, the opened index must already be loaded: with showPosition 5, init
                // waits until itemCount reaches 6. Other flows need just one item, because doInit
                // searches for the opened item by value.
                val hasData = when {
                    albumItem != null -> {
                        showPosition < adapter.itemCount
                    }
                    else -> adapter.itemCount > 0
                }
                // After init, an empty list means the last item was removed, so the preview
                // closes.
                if (initDone && adapter.itemCount == 0) {
                    close()
                } else if (!initDone && hasData) {
                    initDone = true
                    doInit()
                }
                // A shrink, such as 10 items falling to 9 after a delete, redraws all pages.
                // setupPage then runs for the page now under the pager once it has laid out.
                if (adapter.itemCount < lastItemCount) {
                    adapter.notifyDataSetChanged()
                    view?.findViewById<ViewPager2>(R.id.view_pager2)?.post {
                        setupPage(view?.findViewById<ViewPager2>(R.id.view_pager2)?.currentItem ?: -1)
                    }
                }
                lastItemCount = adapter.itemCount
            } else if (lp.source.refresh is LoadState.Error) {
                logVerbose(TAG, "ERROR while loading paged data")
                adapter.retry()
            }
        }
        loadStateListener = listener
        adapter.addLoadStateListener(listener)
        // Keep refreshing until the first page has been shown
        lifecycleScope.launchWhenStarted {
            // Polls every 5 s, refreshing the adapter until the listener has run doInit. The block
            // pauses while the fragment is stopped.
            while (!initDone) {
                delay(5000)
                if (!initDone) {
                    logVerbose(TAG, "Refresh adapter")
                    adapter.refresh()
                }
            }
        }
        // Visibility 0 means the system bars came back, for example after a user swipe, so the
        // overlays return with them.
        activity?.window?.decorView?.setOnSystemUiVisibilityChangeListener {
            if (it == 0) showControls()
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.whenStarted {
                // getContentIfNotHandled lets each permission request event be acted on once. A
                // grant marks the photos wizard as shown and rechecks the permissions.
                rootVM.requestPermissionsFlow.collectLatest { event ->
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

    override fun onSaveInstanceState(outState: Bundle) {
        // Copies the live player position first, so a restore resumes at the current point rather
        // than an older saved one.
        player?.let {
            playerPosition = it.currentPosition
            playerWindow = it.currentWindowIndex
        }
        outState.putInt("show_position", showPosition)
        outState.putParcelable("show_photo_item", showPhotoItem)
        outState.putParcelable("album_item", albumItem)
        outState.putBoolean("exo_auto_play", autoPlay)
        outState.putInt("exo_window", playerWindow)
        outState.putLong("exo_position", playerPosition)
    }

    override fun onStart() {
        super.onStart()
        // Lets content draw behind the system bars while the preview is started. onStop clears the
        // flag.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    override fun onStop() {
        super.onStop()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // Remembers the current page and its item, so a recreated view reopens on it. Nothing
        // changes when there is no view or the list is empty.
        val currentItem = view?.findViewById<ViewPager2>(R.id.view_pager2)?.currentItem ?: -1
        if (currentItem >= 0) {
            if (adapter.itemCount > 0) {
                showPosition = currentItem
                val item = adapter.peek(currentItem)
                if (item != null) {
                    showPhotoItem = item
                }
            }
        }
    }

    /**
     * An album-items result carries the album in its metadata. Taking it keeps close() and
     * isAlbumReadOnly in step with the latest album.
     */
    override fun handleSuccess(data: OperationState.Loading<PhotoAction>) {
        super.handleSuccess(data)
        if (data.value is PhotoAction.AlbumItemsAction) {
            albumItem = data.metadata as AlbumItem
        }
    }

    /**
     * Makes the shown item the only selection and returns true. It returns false when there is no
     * current item, or when something throws, which is logged and reported.
     */
    fun setSelectedItem(): Boolean {
        try {
            val item = currentPhotoItem
            if (item != null) {
                selectedPhotoItems.clear()
                selectedPhotoItems.put(item.id, item)
                return true
            }
        } catch (t: Throwable) {
            App.logException(t, "setSelectedItem", report = true)
        }
        return false
    }

    /**
     * The resume state for the player. It is written by onPause, onDestroyView and
     * onSaveInstanceState, and preparePlayer uses the window and position once, then resets them
     * to 0.
     */
    private var autoPlay = true
    private var playerWindow = 0
    private var playerPosition = 0L


    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            setupPage(position)
        }
    }

    /**
     * initDone blocks repeated doInit calls and ends the refresh loop. firstPageSeen keeps the
     * opening page from counting as a view event. lastItemCount lets the listener detect a
     * shrinking list.
     */
    private var initDone = false
    private var firstPageSeen = false
    private var lastItemCount = 0

    /**
     * Uses peek, which reads the item without making Paging load more pages. Returns null when
     * there is no view, the list is empty, or the slot is not loaded.
     */
    val currentPhotoItem: PhotoItem?
        get() {
            val currentPosition =
                view?.findViewById<ViewPager2>(R.id.view_pager2)?.currentItem ?: -1
            return if (currentPosition >= 0 && adapter.itemCount > 0) {
                adapter.peek(currentPosition)
            } else null
        }

    /**
     * Example: showPosition 12 with 10 items gives realPos 9. Outside albums, the search runs
     * downward while showPosition - i < 150, so showPosition 200 checks indexes 200 down to 51.
     */
    private fun doInit() {
        logVerbose(TAG, "doInit")
        var realPos = showPosition
        if (realPos >= adapter.itemCount) realPos = adapter.itemCount - 1

        var position = -1
        var inDistance = false
        if (albumItem != null) {
            position = realPos
            inDistance = true
        } else {
            // Look back at most 150 items for the item that was opened
            for (i in realPos downTo 0) {
                if ((showPosition - i) < 150) {
                    val item = adapter.peek(i)
                    if (item == showPhotoItem) {
                        position = i
                        inDistance = true
                        break
                    }
                } else break
            }
        }
        // The adapter is attached to the pager only here. The jump is not animated, and the posted
        // setupPage runs after layout, when the page view can be found by its tag.
        if (inDistance) {
            view?.findViewById<SpinnerImageView>(R.id.preview_progress)?.setVisibleOrGone(false)
            view?.findViewById<ViewPager2>(R.id.view_pager2)?.adapter = adapter
            // The pager stays invisible (onViewReady) until the opened item is found.
            view?.findViewById<ViewPager2>(R.id.view_pager2)?.visibility = View.VISIBLE
            logVerbose(TAG, "setCurrentItem $position")
            view?.findViewById<ViewPager2>(R.id.view_pager2)?.setCurrentItem(position, false)
            view?.findViewById<ViewPager2>(R.id.view_pager2)?.post {
                setupPage(view?.findViewById<ViewPager2>(R.id.view_pager2)?.currentItem ?: -1)
            }
        } else {
            // Only used for logging. When the item is not found, the spinner shows and doInit
            // tries again after 1 s.
            val pos = if (showPosition < adapter.itemCount) showPosition else adapter.itemCount - 1
            val item = adapter.peek(pos)
            logVerbose(TAG, "getPhotoItem = $item")
            lifecycleScope.launchWhenStarted {
                view?.findViewById<SpinnerImageView>(R.id.preview_progress)?.setVisibleOrGone(true)
                delay(1000)
                doInit()
            }
        }
    }

    /**
     * Negative positions (no view) are ignored. Every change pauses the player, and video pages
     * set it up again once the fragment is resumed.
     */
    private fun setupPage(position: Int) {
        if (position < 0) return
        val currentItem = currentPhotoItem
        if (currentItem != null) {
            player?.pause()
            if (currentItem.mediaType == PhotoItem.MediaType.VIDEO) {
                lifecycleScope.launchWhenResumed {
                    logDebug(TAG, "videoItem=$currentItem")
                    setupPlayerView(position)
                }
            }
            // The first call only flips firstPageSeen, so opening the preview is not reported.
            // Each later page change reports a VIEW event.
            if (firstPageSeen) {
                rootVM.timeline.onMediaEvent(MediaEventType.VIEW, currentItem)
            } else {
                firstPageSeen = true
            }
        }
    }

    /**
     * Finds the page view tagged "View" plus the position. While it is not laid out, the call
     * posts itself again and retries.
     */
    private fun setupPlayerView(position: Int) {
        val holder = view?.findViewById<ViewPager2>(R.id.view_pager2)
            ?.findViewWithTag<View>("View$position")
        val playerView = holder?.findViewById<PlayerView>(R.id.player_view)
        if (playerView != null) {
            logDebug(TAG, "setupPlayer")

            if (player == null) {
                player = ExoPlayer.Builder(requireContext()).build()
            }

            // Cancels the fetch for a previously shown video, so only the current item can reach
            // preparePlayer.
            contentSubscription?.dispose()
            val photoItem = currentPhotoItem
            if (photoItem != null) {
                showControls()
                playerView.setControllerVisibilityListener(this)
                val localUri = photoItem.localUri
                if (localUri != null) {
                    preparePlayer(photoItem, playerView, localUri)
                } else {
                    // The deleted timeline reads content from the trash source, and every other
                    // type reads from the timeline. The result is delivered on the main thread.
                    val get = if (args.timelineType == TimelineType.DELETED) {
                        rootVM.timelineTrash.getPhotoContent(photoItem)
                    } else {
                        rootVM.timeline.getPhotoContent(photoItem)
                    }
                    contentSubscription = get
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onError = {
                                App.logException(it, "getPhotoContent")
                            },
                            onSuccess = {
                                logVerbose(TAG, "Received PhotoItemContent: $it")
                                val uri = it.dataUrl!!.toUri()
                                preparePlayer(photoItem, playerView, uri)
                            }
                        )
                }
            } else {
                logError(TAG, "currentPhotoItem is NULL", null)
            }
        } else {
            // The page view is not laid out yet, try again later
            view?.findViewById<ViewPager2>(R.id.view_pager2)
                ?.post { setupPlayerView(position) }
        }
    }

    /**
     * Compares media by localConfiguration, which carries the uri. If this view already has a
     * player showing the same media, playback just resumes; otherwise the player is moved to this
     * view and loaded.
     */
    private fun preparePlayer(photoItem: PhotoItem, view: PlayerView?, uri: Uri) {
        val mediaItem = MediaItem.Builder().setUri(uri).setMediaId(photoItem.id.toString()).build()
        if (view?.player != null && player!!.currentMediaItem != null &&
            player!!.currentMediaItem!!.localConfiguration == mediaItem.localConfiguration
        ) {
            player!!.play()
        } else {
            if (view != null) {
                // Detaching and stopping first clears the previous video before the player is
                // attached to this page's view.
                view.player = null
                player!!.stop()
                view.player = player

                player!!.setMediaItem(mediaItem)
                player!!.playWhenReady = autoPlay
                // Example: after rotation at 42000 ms, playback resumes at 42 s. The fields are
                // then zeroed, so the next video starts from its beginning.
                player!!.seekTo(playerWindow, playerPosition)
                playerWindow = 0
                playerPosition = 0L
                player!!.prepare()

                logDebug(TAG, "prepare $uri")
            }
        }
    }

    /**
     * Overlays fade in over 200 ms and the system bars come back. The toasts layout is raised by
     * the navigation bar height so it stays above the bar.
     */
    fun showControls() {
        controlsVisible = true
        view?.findViewById<View>(R.id.bottom_gradient)?.let { animateAlpha(it, 1f, 200L) }
        view?.findViewById<View>(R.id.top_gradient)?.let { animateAlpha(it, 1f, 200L) }
        view?.findViewById<LinearLayoutCompat>(R.id.bottom_controls)?.let { animateAlpha(it, 1f, 200L) }
        view?.findViewById<ConstraintLayout>(R.id.view_media_title_bar)?.let { animateAlpha(it, 1f, 200L) }
        activity?.let {
            it.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            it.findViewById<View>(R.id.toasts_layout)?.translationY =
                -sysNavBarHeight.toFloat()
        }
    }

    /**
     * Gradients fade out in 150 ms and the bars in 250 ms. The immersive flags hide both system
     * bars, and the toasts layout drops back to 0 since the navigation bar is gone.
     */
    fun hideControls() {
        controlsVisible = false
        view?.findViewById<View>(R.id.bottom_gradient)?.let { animateAlpha(it, 0f, 150L) }
        view?.findViewById<View>(R.id.top_gradient)?.let { animateAlpha(it, 0f, 150L) }
        view?.findViewById<LinearLayoutCompat>(R.id.bottom_controls)?.let { animateAlpha(it, 0f, 250L) }
        view?.findViewById<ConstraintLayout>(R.id.view_media_title_bar)?.let { animateAlpha(it, 0f, 250L) }
        activity?.let {
            it.window?.decorView?.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            it.findViewById<View>(R.id.toasts_layout)?.translationY = -0F
        }
    }

    /**
     * GONE hides the overlays, and any other value shows them.
     */
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.GONE) {
            hideControls()
        } else {
            showControls()
        }
    }

    /**
     * Read-only only for albums the user does not own. Without an album this is false.
     */
    // Copies the selected photos of someone else's album into the user's own timeline.
    private fun addToTimeline() = rootVM.toggleSelectedToMyCloud(requireContext())

    /**
     * Example: a shared album the user does not own gives true, their own album gives false, and
     * no album at all gives false.
     */
    fun isAlbumReadOnly(): Boolean = albumItem?.let { !it.isMyOwn } ?: false

    /**
     * Rotation can change whether there is a navigation bar at the bottom, so the menu offset is
     * worked out again from the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        view?.findViewById<FrameLayout>(R.id.menu_layout)?.apply {
            this.translationY = if (hasNavigationBar(newConfig)) {
                -sysNavBarHeight.toFloat()
            } else 0F
        }
    }
}
