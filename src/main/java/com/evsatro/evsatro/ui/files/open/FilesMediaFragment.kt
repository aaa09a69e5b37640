/*
 * Shows the media files of one folder as full-screen, swipeable pages and plays any video page
 * through one ExoPlayer that moves from page to page. onCreate restores the opened item and player
 * state and asks the view model for the folder's files. onViewReady wires the ViewPager2, its
 * adapter, the menu buttons and the data observers. Each page selection goes through setupPage,
 * which pauses playback, takes currentFileItem from the pager position and, for videos, prepares
 * the page's PlayerView from a local URI or a fetched stream link. currentFileItem is shared state
 * that page changes, list updates, the upload and offline streams and handleSuccess all overwrite.
 */
package com.evsatro.evsatro.ui.files.open

import app.fileops.FileAction
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.statusBarHeight
import com.evsatro.evsatro.tool.sysNavBarHeight
import com.evsatro.evsatro.tool.hasNavigationBar
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.files.FilesOpBaseFragment
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.files.utils.getLocalFile
import com.evsatro.evsatro.ui.files.utils.isVideo
import com.evsatro.evsatro.ui.utils.SpinnerImageView
import com.evsatro.evsatro.ui.utils.animateAlpha
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationUpload
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import app.files.media.CurrentPageRunnable
import app.files.media.FullScreenPhotoAdapter
import app.files.media.SystemUiVisibilityListener
import app.files.media.UpdatePageRunnable
import app.ui.shared.OperationState

class FilesMediaFragment : FilesOpBaseFragment(), PlayerControlView.VisibilityListener {
    companion object {
        /**
         * Serves as the default player window index, the value the saved position falls back to,
         * and the first page index checked when the pager is first placed.
         */
        private const val DEFAULT_INDEX = 0

        private const val ARG_MEDIA_FILE_ITEM = "current_media_file_item"

        private const val PLAYER_AUTO_PLAY = "exo_auto_play"
        private const val PLAYER_WINDOW_INDEX = "exo_window"
        private const val PLAYER_PLAYBACK_POSITION = "exo_position"

        /**
         * Negative positions are ignored. The player is paused before the current item changes, so
         * a video stops when its page is left. Video setup is deferred with launchWhenStarted, so
         * it runs only once the lifecycle is at least STARTED.
         */
        internal fun setupPage(fragment: FilesMediaFragment, position: Int) {
            logVerbose(fragment.TAG, "setupPage $position")
            if (position >= 0) {
                fragment.player?.pause()
                fragment.updateCurrentItem()
                if (fragment.currentFileItem?.isVideo() == true) {
                    fragment.lifecycleScope.launchWhenStarted {
                        logVerbose(fragment.TAG, "videoItem=${fragment.currentFileItem}")
                        setupPlayerView(fragment, position, this)
                    }
                }
            }
        }

        /**
         * When the view already has a player whose current item has the same playback properties,
         * playback simply resumes. Otherwise the single player is detached, stopped, attached to
         * this page's view and loaded with the new item. The saved window and position are applied
         * once and then reset, so a restored position of 42000 ms resumes only the first video and
         * later videos start at 0. Both fragment.player and currentFileItem must be non-null here.
         */
        private fun preparePlayer(fragment: FilesMediaFragment, playerView: PlayerView?, uri: Uri) {
            val mediaItem = MediaItem.Builder()
                .setUri(uri)
                .setMediaId(fragment.currentFileItem!!.name)
                .build()
            if (playerView?.player != null) {
                val item = fragment.player!!.currentMediaItem
                if (item?.playbackProperties == mediaItem.playbackProperties) {
                    fragment.player!!.play()
                    return
                }
            }
            if (playerView != null) {
                playerView.player = null
                fragment.player!!.stop()
                playerView.player = fragment.player
                fragment.player!!.setMediaItem(mediaItem)
                fragment.player!!.playWhenReady = fragment.autoPlay
                fragment.player!!.seekTo(fragment.playerWindowIndex, fragment.playerPosition)
                fragment.playerWindowIndex = DEFAULT_INDEX
                fragment.playerPosition = 0
                fragment.player!!.prepare()
                logDebug(fragment.TAG, "prepare $uri")
            }
        }

        /**
         * The page's PlayerView is found through the view tagged "View$index" inside the pager,
         * and the player is built lazily on the first video. A local URI is tried first, then the
         * parsed absolute path, and only then a stream link requested from FileManager.operations.
         * The scope argument is only passed on to retries.
         */
        private fun setupPlayerView(
            fragment: FilesMediaFragment,
            index: Int,
            scope: CoroutineScope,
        ) {
            val playerView = fragment.view
                ?.findViewById<ViewPager2>(R.id.view_pager2)
                ?.findViewWithTag<View>("View$index")
                ?.findViewById<PlayerView>(R.id.player_view)
            if (playerView != null) {
                logVerbose(fragment.TAG, "setupPlayer")
                if (fragment.player == null) {
                    fragment.player = ExoPlayer.Builder(fragment.requireContext()).build()
                }
                // Cancels a stream link still pending for an earlier page, so a late result cannot
                // load that page's video into the shared player.
                fragment.streamLinkObserver?.dispose()
                if (fragment.currentFileItem != null) {
                    fragment.showControls()
                    playerView.setControllerVisibilityListener(fragment)
                    // FilesHelper.getFileUri is tried first, and the raw absolute path is parsed
                    // only when it yields null.
                    var uri: Uri? = FilesHelper.getFileUri(fragment.currentFileItem!!.getLocalFile())
                    if (uri == null) {
                        uri = fragment.currentFileItem!!.getLocalFile()?.absolutePath?.let { Uri.parse(it) }
                    }
                    if (uri != null) {
                        preparePlayer(fragment, playerView, uri)
                    } else {
                        // The player is prepared once the link arrives, and a failure is only
                        // logged. The subscription is kept so the next setup can dispose it.
                        fragment.streamLinkObserver = FileManager.operations
                            .getStreamLink(fragment.currentFileItem!!)
                            .subscribe(
                                { preparePlayer(fragment, playerView, Uri.parse(it)) },
                                { App.logException(it, "getting stream link") },
                            )
                    }
                } else {
                    logError(fragment.TAG, "currentFileItem is NULL")
                }
            } else {
                // The page view is not attached yet, try again on the next frame.
                fragment.view?.findViewById<ViewPager2>(R.id.view_pager2)?.post {
                    // Retries on each posted frame until the page's view exists. The chain ends
                    // once the fragment has no view.
                    setupPlayerView(fragment, index, scope)
                }
            }
        }
    }

    override val stubLayoutRes: Int get() = R.layout.fragment_preview_media
    override val isFullscreen: Boolean = true
    override val isToolbarHidden: Boolean = true
    override val navStateFlag: Boolean? get() = false

    private val viewModel by viewModels<FilesMediaVM>()

    /**
     * Holds the upload queue and offline storage subscriptions. It is cleared before they are
     * re-added and again in onDestroyView.
     */
    private val disposables = CompositeDisposable()
    private var streamLinkObserver: Disposable? = null
    private var currentPath: String? = null
    private var mediaAdapter: FullScreenPhotoAdapter? = null
    /**
     * Stays false until the files observer first places the pager. It forces that first
     * setCurrentItem and lets dataObserver refresh the current item only after it.
     */
    private var initialPageSet: Boolean = false
    private var player: ExoPlayer? = null
    var currentFileItem: FileItem? = null
    private var playerWindowIndex = DEFAULT_INDEX
    private var playerPosition: Long = 0
    /**
     * Set from playWhenReady in onPause, saved in the bundle and applied to the next prepared
     * item.
     */
    private var autoPlay = true
    private var controlsVisible = true
    /**
     * Size of the previous list from the view model, used to treat a smaller list as a deletion.
     */
    private var lastItemCount = 0

    /**
     * Keeps the overlays in step with the video controller: GONE hides them, and any other
     * visibility shows them.
     */
    override fun onVisibilityChange(visibility: Int) {
        if (visibility == View.GONE) hideControls() else showControls()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each saved value overrides the default, and without a bundle the field keeps its initial
        // value.
        autoPlay = savedInstanceState?.getBoolean(PLAYER_AUTO_PLAY, autoPlay) ?: autoPlay
        playerWindowIndex =
            savedInstanceState?.getInt(PLAYER_WINDOW_INDEX, DEFAULT_INDEX) ?: DEFAULT_INDEX
        playerPosition =
            savedInstanceState?.getLong(PLAYER_PLAYBACK_POSITION, DEFAULT_INDEX.toLong())
                ?: DEFAULT_INDEX.toLong()

        // A saved item wins over the argument, so after recreation the last viewed page reopens
        // rather than the first one opened.
        currentFileItem = savedInstanceState?.getParcelable(ARG_MEDIA_FILE_ITEM)
            ?: arguments?.getParcelable(ARG_MEDIA_FILE_ITEM)
        // Takes the parent folder, for example "/photos/a.jpg" becomes "/photos" and "/a.jpg"
        // becomes "/". A path without "/" is left whole by substringBeforeLast.
        currentPath = currentFileItem!!.path.substringBeforeLast("/").let {
            it.ifEmpty { "/" }
        }
        viewModel.getMediaContent(currentPath!!, FilesHelper.getSortingType())
    }

    /**
     * The live player position is read first, so the bundle reflects current playback. Without a
     * player, the values kept by onDestroyView or the restore are written.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(ARG_MEDIA_FILE_ITEM, currentFileItem)
        player?.let {
            playerPosition = it.currentPosition
            playerWindowIndex = it.currentWindowIndex
        }
        outState.putBoolean(PLAYER_AUTO_PLAY, autoPlay)
        outState.putInt(PLAYER_WINDOW_INDEX, playerWindowIndex)
        outState.putLong(PLAYER_PLAYBACK_POSITION, playerPosition)
    }

    /**
     * Registered in onViewReady and unregistered in onDestroyView, so every page selection runs
     * setupPage while the view exists.
     */
    internal val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            logDebug(TAG, "onPageSelected $position")
            setupPage(this@FilesMediaFragment, position)
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.count).setVisibleOrGone(true)
        // Rotation is allowed while media is shown, and onDestroyView locks the activity back to
        // portrait.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        initialPageSet = false

        // Keeps up to two pages on each side alive, so neighbouring page views exist when
        // setupPlayerView looks them up by tag.
        requireView().findViewById<ViewPager2>(R.id.view_pager2).offscreenPageLimit = 2

        val navMenuLayout: FrameLayout? = requireView().findViewById(R.id.menu_layout)
        // Lifts the bottom menu above the navigation bar when one is present.
        navMenuLayout?.translationY =
            if (hasNavigationBar(null))
                (-sysNavBarHeight).toFloat() else 0F
        requireView().findViewById<ConstraintLayout>(R.id.view_media_title_bar).translationY =
            statusBarHeight.toFloat()

        requireView().findViewById<AppCompatImageView>(R.id.back_btn)
            .setOnClickListener { navigateBackSafely() }

        // Makes the current item the only selected item before the action sheet opens.
        requireView().findViewById<AppCompatImageButton>(R.id.menu_more).setOnClickListener {
            currentFileItem?.let {
                selectedFileItems.clear()
                selectedFileItems[it.path] = it
                showActionSheet(true)
            }
        }
        // An item still uploading is cancelled and dropped from offline storage instead of going
        // through delete confirmation.
        requireView().findViewById<AppCompatImageButton>(R.id.menu_remove).setOnClickListener {
            if (currentFileItem?.operation is OperationUpload) {
                currentFileItem?.let {
                    FileManager.uploader.cancelFile(it.path)
                    FileManager.offline.removeFile(it)
                }
            } else {
                currentFileItem?.let {
                    confirmDelete(listOf(it))
                }
            }
        }
        requireView().findViewById<AppCompatImageButton>(R.id.menu_share)
            .setOnClickListener {
                shareItem(currentFileItem!!)
            }

        // The adapter leaves the screen when it has no items. Zoom fades both bars with alpha = 1
        // - floatY * 3, so floatY 0.1 gives 0.7 and 1/3 gives 0.
        mediaAdapter = FullScreenPhotoAdapter(
            emptyAction = {
                navigateBackSafely()
            },
            onZoomChanged = { _, _, floatY ->
                val alpha = 1 - floatY * 3
                requireView().findViewById<FrameLayout>(R.id.menu_layout).alpha = alpha
                requireView().findViewById<ConstraintLayout>(R.id.view_media_title_bar).alpha =
                    alpha
            }
        ).apply {
            // The observer is registered before any list is submitted, so it sees every whole-list
            // change.
            registerAdapterDataObserver(dataObserver)
            listener = object : FullScreenPhotoAdapter.ItemListener {
                // A photo tap toggles the overlays using controlsVisible.
                override fun onPhotoTap() {
                    if (controlsVisible) hideControls() else showControls()
                }
            }
        }

        requireView().findViewById<SpinnerImageView>(R.id.preview_progress)
            .setVisibleOrGone(false)

        requireView().findViewById<ViewPager2>(R.id.view_pager2).adapter = mediaAdapter

        requireView().findViewById<ViewPager2>(R.id.view_pager2)
            .registerOnPageChangeCallback(pageChangeCallback)

        viewModel.files.observe(viewLifecycleOwner) { files ->
            logDebug(TAG, "size = ${files.size} items:${files.map { it.name }}")
            if (files.isNotEmpty()) {
                mediaAdapter?.let {
                    synchronized(it) {
                        it.submitList(files)
                    }
                }
                // The page index is matched by name against the item held before the path-based
                // refresh below.
                val num: Int = files.indexOfFirst { item -> item.name == currentFileItem!!.name }
                logDebug(TAG, "num = $num currentFileItem: ${currentFileItem!!.name}")
                currentFileItem?.let { oldItem ->
                    files.firstOrNull { it.path == oldItem.path }?.let {
                        currentFileItem = it
                    }
                }
                // Show the current viewpager item.
                if (num >= 0 &&
                    (
                        num != requireView().findViewById<ViewPager2>(R.id.view_pager2).currentItem ||
                            !initialPageSet
                        )
                ) {
                    // Jumps without smooth scrolling, so intermediate pages do not fire
                    // onPageSelected.
                    logDebug(TAG, "SET CURRENT ITEM $num ${currentFileItem!!.name}")
                    requireView().findViewById<ViewPager2>(R.id.view_pager2)?.setCurrentItem(
                        num,
                        false
                    )
                    // On first placement at page 0, a CurrentPageRunnable is posted to run after
                    // the pager's pending work.
                    if (!initialPageSet && num == DEFAULT_INDEX) {
                        requireView().findViewById<ViewPager2>(R.id.view_pager2)
                            ?.post(CurrentPageRunnable(this))
                    }
                    initialPageSet = true
                }

                mediaAdapter?.apply {
                    // A shrinking list is taken as a deletion. submitList diffs in the background,
                    // so the pages are refreshed once the list is in. lastItemCount must be updated
                    // after this check, or every later list would compare against a stale size.
                    if (files.size < lastItemCount) {
                        logVerbose(TAG, "ITEM DELETED")
                        submitList(files) {
                            notifyDataSetChanged()
                            view?.findViewById<ViewPager2>(R.id.view_pager2)
                                ?.post(UpdatePageRunnable(this@FilesMediaFragment))
                        }
                    }
                    lastItemCount = files.size
                }
            } else {
                // An empty folder list leaves the screen.
                navigateBackSafely()
            }
        }

        // Cleared again in onDestroyView, so the activity's decor view does not keep a listener
        // bound to this fragment.
        activity?.window?.decorView?.setOnSystemUiVisibilityChangeListener(
            SystemUiVisibilityListener(
                this
            )
        )

        // Cleared first so that a rebuilt view does not stack duplicate subscriptions. Both
        // streams replace currentFileItem with a newer copy of the same path, which keeps its
        // upload operation current for the remove button.
        disposables.clear()
        disposables.add(
            FileManager.uploader.getQueueObservable(FilesHelper.getSortingType())
                .subscribe {
                    it.firstOrNull { newItem -> newItem.path == currentFileItem?.path }?.let {
                        currentFileItem = it
                    }
                }
        )
        disposables.add(
            FileManager.offline.getStorageObservable(FilesHelper.getSortingType()).subscribe {
                it.firstOrNull { newItem -> newItem.path == currentFileItem?.path }?.let {
                    currentFileItem = it
                }
            }
        )
    }

    override fun onStart() {
        super.onStart()
        // The no-limits layout flag is held only between onStart and onStop, while this screen is
        // visible.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    override fun onStop() {
        super.onStop()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    override fun onPause() {
        super.onPause()
        // playWhenReady is read before pause, because pausing sets it to false and the video would
        // not auto-play again.
        player?.let { autoPlay = it.playWhenReady }
        player?.pause()
    }

    /**
     * A FileItem carried as operation metadata replaces the current item before the base class
     * handles the result.
     */
    override fun handleSuccess(result: OperationState.Loading<FileAction>) {
        logDebug(TAG, "HANDLE SUCCESS")
        (result.metadata as? FileItem)?.let {
            currentFileItem = it
        }
        super.handleSuccess(result)
    }

    /**
     * Recomputes the menu offset, since the presence of a navigation bar can change with the
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        view?.findViewById<FrameLayout>(R.id.menu_layout)?.translationY =
            if (hasNavigationBar(newConfig))
                (-sysNavBarHeight).toFloat() else 0F
    }

    override fun onDestroyView() {
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The player position is kept in fields before release so it can be saved and restored
        // when the view is rebuilt. autoPlay was taken in onPause, before the pause.
        player?.let {
            playerPosition = it.currentPosition
            playerWindowIndex = it.currentWindowIndex
            it.release()
        }
        // Nulled so the next video setup builds a fresh player.
        player = null
        streamLinkObserver?.dispose()
        disposables.clear()
        requireView().findViewById<ViewPager2>(R.id.view_pager2)
            .unregisterOnPageChangeCallback(pageChangeCallback)
        activity?.window?.decorView?.setOnSystemUiVisibilityChangeListener(null)
        super.onDestroyView()
    }

    /**
     * onChanged receives only whole-list notifications, such as notifyDataSetChanged in the
     * deletion path. It leaves the screen on an empty list and otherwise re-reads the current page
     * once the pager has been placed.
     */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            logDebug(TAG, "DATA CHANGED size = ${mediaAdapter?.currentList?.size}")
            mediaAdapter?.currentList?.let { files ->
                if (files.isEmpty()) navigateBackSafely()
                else if (initialPageSet) updateCurrentItem()
            }
        }
    }

    /**
     * Gradients fade out in 150 ms and bars in 250 ms. The system bars are hidden with sticky
     * immersive mode, so toasts sit at the bottom edge.
     */
    fun hideControls() {
        controlsVisible = false
        view?.findViewById<View>(R.id.bottom_gradient)?.let { animateAlpha(it, 0F, 150) }
        view?.findViewById<View>(R.id.top_gradient)?.let { animateAlpha(it, 0F, 150) }
        view?.findViewById<LinearLayoutCompat>(R.id.bottom_controls)
            ?.let { animateAlpha(it, 0F, 250) }
        view?.findViewById<ConstraintLayout>(R.id.view_media_title_bar)
            ?.let { animateAlpha(it, 0F, 250) }
        activity?.apply {
            window?.decorView?.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            findViewById<View>(R.id.toasts_layout)?.translationY = 0F
        }
    }

    /**
     * Fades every overlay in over 200 ms, restores the system bars and lifts toasts above the
     * navigation bar.
     */
    fun showControls() {
        controlsVisible = true
        view?.findViewById<View>(R.id.bottom_gradient)?.let { animateAlpha(it, 1F, 200) }
        view?.findViewById<View>(R.id.top_gradient)?.let { animateAlpha(it, 1F, 200) }
        view?.findViewById<LinearLayoutCompat>(R.id.bottom_controls)
            ?.let { animateAlpha(it, 1F, 200) }
        view?.findViewById<ConstraintLayout>(R.id.view_media_title_bar)
            ?.let { animateAlpha(it, 1F, 200) }
        activity?.apply {
            window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_VISIBLE
            findViewById<View>(R.id.toasts_layout)?.translationY =
                -sysNavBarHeight.toFloat()
        }
    }

    /**
     * Does nothing without a view or pager. The bounds check skips an index past the end of a
     * shrunken list, leaving the previous item and title in place.
     */
    fun updateCurrentItem() {
        val index: Int = view?.findViewById<ViewPager2>(R.id.view_pager2)?.currentItem ?: return
        val list = mediaAdapter?.currentList
        if (list?.isNotEmpty() == true && index < list.size) {
            val tmpItem = list[index]
            logDebug(TAG, "upd current item = ${list[index].name}")
            currentFileItem = tmpItem
            view?.findViewById<AppCompatTextView>(R.id.count)?.text = tmpItem.name
        }
    }
}
