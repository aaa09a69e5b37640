/*
 * Shows a full-screen, story-style slideshow of photos and videos in a ViewPager2, with one thin
 * progress bar per page that fills while the current page is shown. Each page selection starts a
 * coroutine loop that advances the elapsed time, paints the bar, and moves to the next page after
 * five seconds or when the video ends. Video pages share one lazily created ExoPlayer, which is
 * released when an image page is selected, while tap-and-hold gestures pause that loop and hide
 * the controls. The shared isPaused flag is set by lifecycle callbacks and touches and read by the
 * loop, and the page list comes from rootVM.photosData.
 */
package com.evsatro.evsatro.ui.photos.flashbacks

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.viewpager2.widget.ViewPager2
import app.callbacks.ClickHandler
import app.callbacks.ClickHandler2
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.statusBarHeight
import com.evsatro.evsatro.tool.sysNavBarHeight
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.cleaner.CleanerClickListener
import com.evsatro.evsatro.ui.cleaner.FragmentClickListener
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.utils.SpinnerImageView
import com.evsatro.evsatro.ui.utils.animateAlpha
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.FlashbacksTouchLayout
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerView
import com.telkomsigma.mobilecloudbisnis.R
import dates.formatDateRange
import androidx.lifecycle.lifecycleScope
import app.photos.flashbacks.FlashbacksAdapter
import app.photos.flashbacks.FlashbacksVisibilityListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class FlashbacksFragment : PhotosBaseFragment() {
    private var loadObserver: Disposable? = null
    private var player: ExoPlayer? = null
    private var currentPhotoItem: PhotoItem? = null
    /**
     * Milliseconds shown of the current page; reset to 0 on every page selection and capped at
     * imageDurationMs.
     */
    private var elapsedTime = 0f
    private var progressJob: Job? = null
    /**
     * With a 20 ms tick, an image page needs 5000 / 20 = 250 ticks to fill its bar.
     */
    private val imageDurationMs = 5000f
    private val progressIntervalMs = 20L

    /**
     * Read on each tick of the progress loop; while true the loop neither advances time nor
     * switches pages, but keeps running.
     */
    private var isPaused = false
    private var hideControlsJob: Job? = null
    /**
     * Set only once the hold timer in onTapDown has actually faded the controls out, so onTapUp
     * knows whether to fade them back in.
     */
    private var controlsHidden = false
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            logDebug(TAG, "onPageSelected $position")
            // The bounds check lets callbacks for positions the adapter no longer holds skip all
            // page setup.
            if (position < pagerAdapter.itemCount) {
                logVerbose(TAG, "setupPage $position")

                if (position >= 0) {
                    // launchWhenStarted holds the page setup until the fragment is started, so
                    // requireView() inside it finds the layout.
                    this@FlashbacksFragment.lifecycleScope.launchWhenStarted {
                        val isVideo = getCurrentPhotoItem()?.mediaType == PhotoItem.MediaType.VIDEO

                        if (isVideo) {
                            // Video setup waits for the resumed state, which matches onResume,
                            // where playback is restarted.
                            this@FlashbacksFragment.lifecycleScope.launchWhenResumed {
                                updatePlayerView(position, this)
                            }
                        } else {
                            // The player is released on image pages, so the next video page builds
                            // a new one in updatePlayerView.
                            player?.release()
                            player = null
                        }

                        // Earlier pages show a full bar, the following ones an empty bar
                        if (requireView().findViewById<LinearLayoutCompat>(R.id.progress_layout).childCount > 1) {
                            for (i in position - 1 downTo 0) {
                                if (i >= 0) {
                                    (requireView()
                                        .findViewById<LinearLayoutCompat>(R.id.progress_layout)
                                        .getChildAt(i) as ProgressBar)
                                        .progress = 100
                                }
                            }

                            // The range runs up to itemCount inclusive, so the childCount check
                            // skips indices that have no bar.
                            for (i in position + 1..pagerAdapter.itemCount) {
                                if (i < requireView()
                                        .findViewById<LinearLayoutCompat>(R.id.progress_layout)
                                        .childCount
                                ) {
                                    (requireView()
                                        .findViewById<LinearLayoutCompat>(R.id.progress_layout)
                                        .getChildAt(i) as ProgressBar)
                                        .progress = 0
                                }
                            }
                        }
                        (requireView()
                            .findViewById<LinearLayoutCompat>(R.id.progress_layout)
                            .getChildAt(position) as ProgressBar)
                            .progress = 0

                        // The media type is read once here, so the loop below keeps treating the
                        // page as it was when selected.
                        val isVideo2 = getCurrentPhotoItem()?.mediaType == PhotoItem.MediaType.VIDEO
                        elapsedTime = 0f

                        // Cancelling the previous loop keeps one ticking loop at a time, for the
                        // page just selected.
                        progressJob?.cancel()
                        // Fills the current page's bar and moves on once the page time or the video is over
                        progressJob = this@FlashbacksFragment.lifecycleScope.launchWhenStarted {
                            val isVideo = isVideo2
                            while (isActive) {
                                if (!isPaused && pagerAdapter.itemCount != 0) {
                                    if (isVideo) {
                                        // For video the bar follows the player position rather
                                        // than counted ticks, so buffering stalls the bar too.
                                        elapsedTime = player?.currentPosition?.toFloat() ?: 0f
                                    } else {
                                        elapsedTime += progressIntervalMs
                                    }

                                    // The cap also applies to video, so a video page is cut off
                                    // after five seconds of playback.
                                    if (elapsedTime > imageDurationMs) {
                                        elapsedTime = imageDurationMs.toFloat()
                                    }

                                    // Video duration is taken from the player once playback has
                                    // moved past 0; before that the image duration is used.
                                    // Example: a 3000 ms video at position 1500 gives 50 percent;
                                    // a 12000 ms video is capped to 5000 below, so position 2500
                                    // gives 50 percent.
                                    var duration =
                                        if (isVideo && elapsedTime > 0f) player?.duration?.toFloat()
                                            ?: 0f else imageDurationMs.toFloat()

                                    val loading: SpinnerImageView =
                                        requireView().findViewById(R.id.loading_progress)
                                    // The spinner shows only while a video page has not yet
                                    // reported any playback position.
                                    setVisibleOrGone(loading, isVideo && elapsedTime == 0f)
                                    if (isVideo && duration > imageDurationMs) {
                                        duration = imageDurationMs.toFloat()
                                    }

                                    val layout: LinearLayoutCompat =
                                        requireView().findViewById(R.id.progress_layout)

                                    // The bar index comes from the pager's currentItem, not from
                                    // the captured position.
                                    if (requireView().findViewById<ViewPager2>(R.id.view_pager2).childCount > 0) {
                                        val progressBar: ProgressBar? =
                                            layout.getChildAt(
                                                requireView().findViewById<ViewPager2>(R.id.view_pager2).currentItem
                                            ) as? ProgressBar
                                        progressBar?.progress = (elapsedTime / duration * 100).toInt()
                                    }

                                    // A playback state of 4 is ExoPlayer's STATE_ENDED, so a video
                                    // shorter than five seconds moves on when it finishes.
                                    if (elapsedTime >= imageDurationMs || (player?.playbackState == 4)) {
                                        progressJob?.cancel()
                                        player?.stop()
                                        // On the last page goToNextPage does nothing, so the loop
                                        // is cancelled and the bar stays full.
                                        goToNextPage()
                                    }
                                }
                                delay(progressIntervalMs)
                            }
                        }
                    }
                }

                // Stored so onSaveInstanceState can keep it and the photosData observer can return
                // to its page.
                currentPhotoItem = getCurrentPhotoItem()
            }
        }
    }
    private val pagerAdapter = FlashbacksAdapter()
    override fun onDestroy() {
        // The view model's flashbacks subscription is disposed and cleared only when the fragment
        // itself is destroyed, not on view teardown.
        with(rootVM) {
            flashbacksDisposable?.dispose()
            flashbacksDisposable = null
        }

        super.onDestroy()
    }

    override fun onDestroyView() {
        // Portrait orientation is requested again when the view goes away.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        player?.release()
        player = null
        // Disposing the content request stops a late response from preparing a player that was
        // just released.
        loadObserver?.dispose()
        activity?.window?.decorView?.setOnSystemUiVisibilityChangeListener(null)
        // The page callback is removed so it cannot run against a view that no longer exists.
        requireView().findViewById<ViewPager2>(R.id.view_pager2).unregisterOnPageChangeCallback(pageChangeListener)
        super.onDestroyView()
    }

    override fun onPause() {
        // Stops the progress loop from counting while the fragment is not in the foreground.
        isPaused = true
        if (player?.isPlaying == true) {
            player?.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // A playback state of 3 is ExoPlayer's STATE_READY; a player that is still buffering or
        // has ended is not restarted here.
        if (player?.playbackState == 3) player?.play()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The current item is written under CURRENT_PHOTO_ITEM and read back in onCreate.
        outState.putParcelable(CURRENT_PHOTO_ITEM, currentPhotoItem)
    }

    // Retries on the next frame until the page's player view is attached
    private fun updatePlayerView(position: Int, scope: CoroutineScope) {
        val pager: ViewPager2? = view?.findViewById(R.id.view_pager2)
        // Page views are looked up by the tag "View" followed by the position; a page not yet
        // attached returns null and triggers the posted retry below.
        pager?.findViewWithTag<View?>("View" + position)?.findViewById<PlayerView>(R.id.player_view)
            ?.also { playerView ->
                logDebug(TAG, "setupPlayer")
                // One player is reused across consecutive video pages and is only built when none
                // exists.
                if (player == null) {
                    player = ExoPlayer.Builder(requireContext()).build()
                }

                // Any content request for an earlier page is dropped before a new one starts.
                loadObserver?.dispose()

                val currentPhotoItem: PhotoItem = getCurrentPhotoItem() ?: run {
                    logError(TAG, "currentPhotoItem is NULL", null)
                    return@also
                }

                // A local URI plays straight away; otherwise the content is fetched and its
                // dataUrl is played on the main thread.
                currentPhotoItem.localUri?.let { prepareVideo(currentPhotoItem, playerView, it) } ?: run {
                    loadObserver = rootVM.timeline.getPhotoContent(currentPhotoItem)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onError = { App.logException(it, "getPhotoContent", report = true) },
                            onSuccess = {
                                logVerbose(TAG, "Received PhotoItemContent: $it")
                                prepareVideo(currentPhotoItem, playerView, it.dataUrl!!.toUri())
                            }
                        )
                }
            } ?: pager?.post { updatePlayerView(position, scope) }
    }

    private fun prepareVideo(item: PhotoItem, playerView: PlayerView?, uri: Uri) {
        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .setMediaId(item.id.toString())
            .build()

        // The player is stopped before the new item is set, so the previous page's media does not
        // keep playing into this view.
        player?.stop()
        playerView?.player = player
        player?.setMediaItem(mediaItem)
        // playWhenReady makes playback start by itself once prepare() has buffered enough.
        player?.playWhenReady = true
        player?.prepare()

        logDebug(TAG, "prepare $uri")
    }

    fun getCurrentPhotoItem(): PhotoItem? {
        // Without a view the position is -1, so the result is null.
        val position: Int = view?.findViewById<ViewPager2>(R.id.view_pager2)?.currentItem ?: -1
        // Returns null when the adapter is empty; otherwise the item at the pager's current
        // position.
        return if (position >= 0 && pagerAdapter.itemCount > 0) {
            pagerAdapter.currentList[position]
        } else null
    }

    private fun goToNextPage() {
        // Example: currentItem 2 with 3 pages gives nextPage 3, which is not below itemCount, so
        // the pager stays put.
        val nextPage: Int = (view?.findViewById<ViewPager2>(R.id.view_pager2)?.currentItem ?: -1) + 1

        if (nextPage < pagerAdapter.itemCount) {
            view?.findViewById<ViewPager2>(R.id.view_pager2)?.apply {
                // Switching without smooth scroll fires onPageSelected at once for the new page.
                setCurrentItem(nextPage, false)
            }
        }
    }

    override val stubLayoutRes: Int = R.layout.fragment_flashbacks

    override val isToolbarHidden: Boolean = true

    override val isFullscreen: Boolean = true

    override val navStateFlag: Boolean? = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // The saved item is restored before content is requested, so the first list delivered can
        // jump to it.
        currentPhotoItem = bundle?.getParcelable(CURRENT_PHOTO_ITEM)

        rootVM.getFlashbacksContent()
    }

    override fun onViewReady(view: View, bundle: Bundle?) {
        super.onViewReady(view, bundle)

        // Two pages on each side stay laid out, so neighbouring page views, and their player
        // views, already exist when those pages are selected.
        requireView().findViewById<ViewPager2>(R.id.view_pager2).offscreenPageLimit = 2

        // The menu is raised by the navigation bar height and the title bar lowered by the status
        // bar height, so they clear the system bars in full screen.
        requireView()
            .findViewById<FrameLayout>(R.id.menu_layout)
            .translationY = -sysNavBarHeight.toFloat()

        requireView()
            .findViewById<ConstraintLayout>(R.id.view_media_title_bar)
            .translationY = statusBarHeight.toFloat()

        requireView().findViewById<AppCompatImageView>(R.id.back_btn)
            .setOnClickListener(ClickHandler2(this, 20))

        requireView().findViewById<AppCompatImageButton>(R.id.menu_create_album)
            .setOnClickListener(CleanerClickListener(this, 15))

        requireView().findViewById<AppCompatImageButton>(R.id.menu_add_to_album)
            .setOnClickListener(ClickHandler(this, 23))

        requireView().findViewById<AppCompatImageButton>(R.id.menu_show_list)
            .setOnClickListener(FragmentClickListener(18, this))

        requireView().findViewById<ViewPager2>(R.id.view_pager2).also {
            it.adapter = pagerAdapter
            it.registerOnPageChangeCallback(pageChangeListener)
        }

        rootVM.photosData.observe(viewLifecycleOwner) { photos ->
            when {
                // An empty list after pages were shown leaves the screen; an empty list before any
                // pages is ignored.
                photos.isEmpty() && pagerAdapter.itemCount != 0 -> navigateBackSafely()
                photos.isEmpty() -> {}
                else -> {
                    pagerAdapter.submitList(photos)

                    // One progress bar per page
                    requireView().findViewById<LinearLayoutCompat?>(R.id.progress_layout)?.apply {
                        val photosSize = photos.size
                        // Bars are rebuilt only when the page count changes, so a same-sized list
                        // keeps the bars' current fill.
                        if (childCount != photosSize) {
                            removeAllViews()
                            for (i in 0 until photosSize) {
                                addView(
                                    LayoutInflater.from(context)
                                        .inflate(R.layout.flashback_progressbar_item, this, false)
                                )
                            }
                        }
                    }

                    // The date range spans the first and last items' createdAt, so it relies on
                    // the list's order.
                    requireView().findViewById<AppCompatTextView>(R.id.dates)?.text =
                        formatDateRange(
                            photos.first().createdAt,
                            photos.last().createdAt
                        )
                    currentPhotoItem?.also {
                        // Falls back to the first page when the saved item is not in the new list.
                        val currentPosition = if (photos.contains(it)) photos.indexOf(it) else 0
                        requireView().findViewById<ViewPager2>(R.id.view_pager2).currentItem =
                            currentPosition
                    }
                }
            }
        }

        activity?.window?.decorView?.setOnSystemUiVisibilityChangeListener(
            FlashbacksVisibilityListener(this))

        requireView().findViewById<FlashbacksTouchLayout>(R.id.controller_layout).apply {
            // The same forward step used when a page's time runs out.
            onNextClick = {
                goToNextPage()
            }
            // On the first page prevPage is -1 and nothing happens.
            onPrevClick = {
                val prevPage: Int =
                    (this@FlashbacksFragment.view?.findViewById<ViewPager2>(R.id.view_pager2)?.currentItem
                        ?: -1) - 1

                if (prevPage >= 0) {
                    this@FlashbacksFragment.view?.findViewById<ViewPager2>(R.id.view_pager2)?.apply {
                        setCurrentItem(prevPage, false)
                    }
                }
            }
            // Pressing pauses both the progress loop and the video at once; the controls fade only
            // if the press lasts 400 ms.
            onTapDown = {
                isPaused = true
                hideControlsJob?.cancel()
                controlsHidden = false

                // Hides the controls if the finger stays down long enough
                hideControlsJob = this@FlashbacksFragment.lifecycleScope.launchWhenStarted {
                    delay(400)
                    // A release before 400 ms cancels this job in onTapUp, so the controls stay
                    // visible.
                    if (isActive) {
                        controlsHidden = true

                        this@FlashbacksFragment.view
                            ?.findViewById<View>(R.id.bottom_gradient)
                            ?.let { animateAlpha(it, 0f, 150L) }
                        this@FlashbacksFragment.view
                            ?.findViewById<View>(R.id.top_gradient)
                            ?.let { animateAlpha(it, 0f, 150L) }
                        this@FlashbacksFragment.view
                            ?.findViewById<LinearLayoutCompat>(R.id.bottom_controls)
                            ?.let { animateAlpha(it, 0f, 250L) }
                        this@FlashbacksFragment.view
                            ?.findViewById<ConstraintLayout>(R.id.view_media_title_bar)
                            ?.let { animateAlpha(it, 0f, 250L) }

                        // Sticky immersive flags hide the status and navigation bars, and the
                        // toasts drop back to zero offset.
                        activity?.apply {
                            window?.decorView?.systemUiVisibility =
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

                            findViewById<View>(R.id.toasts_layout)?.translationY = -0f
                        }
                    }
                }

                if (player?.isPlaying == true) {
                    player?.pause()
                }
            }
            // Releasing resumes the loop and the video, and restores the controls only if the hold
            // timer had hidden them.
            onTapUp = {
                isPaused = false
                hideControlsJob?.cancel()

                if (player?.playbackState == 3) player?.play()

                if (controlsHidden) {
                    showControls()
                }
            }
        }
    }

    /**
     * Counterpart of the hiding in onTapDown: every faded view returns to full opacity over 200
     * ms.
     */
    fun showControls() {
        view?.findViewById<View>(R.id.bottom_gradient)
            ?.let { animateAlpha(it, 1f, 200L) }
        view?.findViewById<View>(R.id.top_gradient)
            ?.let { animateAlpha(it, 1f, 200L) }
        view?.findViewById<LinearLayoutCompat>(R.id.bottom_controls)
            ?.let { animateAlpha(it, 1f, 200L) }
        view?.findViewById<ConstraintLayout>(R.id.view_media_title_bar)
            ?.let { animateAlpha(it, 1f, 200L) }

        activity?.apply {
            // SYSTEM_UI_FLAG_VISIBLE brings the system bars back. The toasts move up by the
            // navigation bar height, undoing the zero offset set when the controls were hidden.
            window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

            findViewById<View>(R.id.toasts_layout)?.translationY = -sysNavBarHeight.toFloat()
        }
    }

    companion object {
        /**
         * Bundle key for the item shown when state is saved.
         */
        private const val CURRENT_PHOTO_ITEM = "current_photo_item"
    }
}
