/*
 * Drives the timeline photo grid and keeps its edge elements (status widget, fast scroller, bottom
 * padding, action buttons) lined up with the collapsing app bar and the sliding bottom nav.
 * onViewReady registers the offset listeners, wires the buttons and subscribes one status stream
 * into statusObserver; onDestroyView undoes all of it, so the two must stay paired. When the
 * timeline tab is selected, upload status combined with the local scan flag picks the widget's
 * message; otherwise the family member count decides whether an invite prompt shows. scrollOffset,
 * fed by onOffsetChanged, and the behavior's offset are shared by bottomNavOffset, the listeners
 * and the action mode handlers. onPause saves the scroll position, which scrollToSavedPosition
 * restores after loading or view creation.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import com.google.android.material.appbar.AppBarLayout
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableHelper
import io.reactivex.internal.observers.LambdaObserver
import kotlinx.android.synthetic.main.fragment_timeline.*
import app.ui.shared.ScrollInfo
import app.callbacks.UiState

/**
 * Timeline grid fragment. It is passed to appBarLayout in onViewReady and taken off it in
 * onDestroyView. Its onOffsetChanged override keeps scrollOffset current.
 */
class TimelineFragment : TimelineBaseFragment(), AppBarLayout.OnOffsetChangedListener {
    /** The timeline's fast scroller, which shows the section title while its thumb is dragged. */
    val alphaScroller get() = recycler_view?.fastScroller

    companion object {
        const val DEFAULT_MODE = 0
    }

    /**
     * Gate read by onDataChanged and the reselected-tab observer; it starts false, so both do
     * nothing until something sets it.
     */
    var isTimelineActive = false
    /**
     * Holds whichever status subscription onViewReady made last; it is disposed before each new
     * subscription and in onDestroyView, so at most one stays live.
     */
    var statusObserver: LambdaObserver<*>? = null
    /**
     * Only disposed here, in onDestroyView.
     */
    var disposable: Disposable? = null

    /**
     * Last vertical offset passed to onOffsetChanged. It feeds bottomNavOffset, and action mode undoes it with
     * scrollBy(0, -scrollOffset).
     */
    var scrollOffset = 0

    /**
     * Acts only while the timeline is active and the fragment is added. A non-empty state turns on nested
     * scrolling once adapter.itemCount reaches 500. Any other state shows the bottom nav again.
     */
    override fun onDataChanged() {
        // isAdded guards against callbacks arriving after the fragment has left its host.
        if (isTimelineActive && isAdded) {
            if (state == State.NOT_EMPTY) {
                if (adapter.itemCount >= 500) {
                    recycler_view?.isNestedScrollingEnabled = true
                } else {
                    recycler_view?.post {
                        recycler_view?.hasFixedSize()
                    }
                }
            } else {
                setBottomNavVisible(this)
            }
        }
    }

    /**
     * Renames the generated setter on the JVM, because setStatusWidgetVisible(Boolean) below would
     * otherwise clash with the property setter's signature.
     */
    @set:JvmName("assignStatusWidgetVisible")
    var statusWidgetVisible = false

    /**
     * The offset argument is ignored; bottomNavOffset is read again from the current app bar, nav
     * and behavior values. Padding is left alone while hasActionMode holds, because
     * onActionModeStarted zeroes it and it must stay 0 until dismissal.
     */
    val bottomNavOffsetListener = { offset: Float ->
        recycler_view?.fastScroller?.bottomOffset = -bottomNavOffset
        photos_status_widget?.translationY = bottomNavOffset
        if (!hasActionMode) {
            recycler_view?.setPadding(0, 0, 0, -bottomNavOffset.toInt())
        }
    }

    override val showsToolbar: Boolean
        get() = false

    override val stickyHeaderEnabled: Boolean? = true

    /**
     * Supplies the filtered timeline flow from rootVM as the source of this grid's photos.
     */
    override val photosFlow
        get() = rootVM.timelineFilteredFlow

    /**
     * Restores the saved scroll position only when state is NOT_EMPTY and current is LOADING, and
     * only if the timeline tab is selected.
     */
    override fun onStateChanged(state: State?, current: State) {
        if (state == State.NOT_EMPTY && current == State.LOADING) {
            if (isTimelineTabSelected()) scrollToSavedPosition()
        }
    }

    /**
     * The tag lets the fragment manager find this sheet again by name.
     */
    fun showFilterDialog() {
        TimelineFilterActionSheet().show(parentFragmentManager, "TimelineFilterActionSheet")
    }

    /**
     * Selection mode and action mode are kept in step; the count below feeds the action mode
     * title.
     */
    override fun onSelectionModeChanged(enabled: Boolean) {
        setActionMode(enabled)
    }

    override fun onSelectedCountChanged(count: Int) {
        updateActionModeTitle(count)
    }

    /**
     * Does nothing when bottomNavBehavior is null. A saved position past adapter.itemCount falls back to
     * adapter.itemCount - 1. Otherwise the saved offset is shifted by the behavior offset, so a saved
     * offset of -120 with a behavior offset of 40 gives -160.
     */
    fun scrollToSavedPosition() {
        bottomNavBehavior?.apply {
            // The !! throws when no pageScrollState was saved. The test is strictly greater than,
            // so a position equal to itemCount takes the second branch.
            if (navViewModel().pageScrollState!!.position > adapter.itemCount) {
                logVerbose(TAG, "scroll to max position")
                gridLayoutManager?.scrollToPosition(adapter.itemCount - 1)
            } else {
                logVerbose(TAG, "scroll to saved position")
                // Inside apply, offset resolves to the behavior's offset, not to a fragment field.
                gridLayoutManager?.scrollToPositionWithOffset(
                    navViewModel().pageScrollState!!.position,
                    (navViewModel().pageScrollState!!.offset - offset).toInt()
                )
            }
        }
    }

    /**
     * Negative values move views up. With app bar 150, bottom nav 50, scrollOffset -150 (app bar
     * collapsed) and behavior offset 0, the result is -(150 + 50 - 150 - 0) = -50; a behavior
     * offset of 50 gives 0. Throws if bottomNavBehavior is null.
     */
    val bottomNavOffset: Float
        get() = -((getAppBarHeight + getBottomNavHeight + scrollOffset).toFloat() - bottomNavBehavior!!.offset)

    /**
     * Showing is refused during action mode, but hiding always goes through; statusWidgetVisible
     * records the last accepted request.
     */
    fun setStatusWidgetVisible(visible: Boolean) {
        if (visible && hasActionMode) return
        statusWidgetVisible = visible
        photos_status_widget?.translationY = bottomNavOffset
        photos_status_widget?.setVisibleOrGone(visible)
    }

    override fun onActionModeStarted() {
        super.onActionModeStarted()
        recycler_view?.run {
            // Clears what bottomNavOffsetListener applied, so the grid uses the full height while
            // the action buttons are up.
            fastScroller?.bottomOffset = 0f
            setPadding(0, 0, 0, 0)
            // Compensates only when nested scrolling was turned on in onDataChanged. If the bottom
            // nav is hidden and the last visible position equals adapter.itemCount - 1, the scroll by appBarHeight waits for
            // the next pre-draw. Every other case scrolls by -scrollOffset at once.
            if (isNestedScrollingEnabled) {
                // A null layout manager gives a null position, which never equals itemCount - 1,
                // so that case scrolls by -scrollOffset.
                val position = gridLayoutManager?.findLastVisibleItemPosition()
                if (!bottomNavBehavior!!.visible) {
                    if (position == adapter!!.itemCount - 1) {
                        // Scrolling now would act on a layout that has not settled, so the scroll
                        // by app bar height is queued for the next pre-draw.
                        OneShotPreDrawListener.add(this, ScrollAfterLayout(this, this@TimelineFragment))
                    } else scrollBy(0, -scrollOffset)
                } else scrollBy(0, -scrollOffset)
            }
        }
        // The status widget is hidden directly; setStatusWidgetVisible(true) stays refused until
        // action mode ends.
        photos_status_widget?.setVisibleOrGone(false)
        photos_action_btns?.run {
            setVisibleOrGone(true)
            // Places the action buttons just below the app bar.
            translationY = getAppBarHeight.toFloat()
        }
    }

    override fun onActionModeDismissed() {
        super.onActionModeDismissed()
        // Unlike onActionModeStarted, this undo runs whether or not nested scrolling is enabled.
        recycler_view?.scrollBy(0, -scrollOffset)
        photos_action_btns?.setVisibleOrGone(false)
        // Takes the item controller out of multiple choice so taps act on single items again.
        itemInteractionController?.setMultipleChoiceMode(false)
        // Posted to the bottom nav view so it is shown again after the current frame settles.
        bottomNavView?.post {
            setBottomNavVisible(this)
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        // Both listeners are removed in onDestroyView; adding them without that removal would keep
        // the destroyed view's fragment attached.
        appbarLayout?.addOnOffsetChangedListener(this)
        bottomNavBehavior?.addOffsetChangeListener(bottomNavOffsetListener)

        // The go-premium button appears only when the timeline tab is not selected.
        if (!isTimelineTabSelected()) {
            add_photos_btn.setVisibleOrGone(true)
            add_photos_btn.setOnClickListener {
                withNavController {
                    navigateSafe(
                        R.id.action_portal_photos_to_go_premium
                    )
                }
            }
        }
        action_btn_more.setOnClickListener {
            withNavController {
                navigateSafe(
                    R.id.action_timeline_to_photo_action
                )
            }
        }
        // Sets share visibility first, because the margin below reads it: a hidden share button
        // gives the more button a 16dp end margin, a visible one gives 0.
        action_btn_share.setVisibleOrGone(Prefs.isPublicLinksEnabled())
        action_btn_more.layoutParams = (action_btn_more.layoutParams as LinearLayoutCompat.LayoutParams)
            .apply {
                marginEnd = if (!action_btn_share.isVisible()) dpToPx(16) else 0
            }
        // Sharing only shows a "coming" dialog for now.
        action_btn_share.setOnClickListener {
            withFragment {
                showDialog(
                    R.string.p_share_titleIsComing,
                    R.string.p_share_descriptionIsComing
                )
            }
        }

        // Tied to viewLifecycleOwner, so it stops with the view. On Empty while active, it calls
        // scrollToPosition(0) on the list.
        navViewModel().reselectedTabEvents.asLiveData().observe(
            viewLifecycleOwner,
            Observer {
                // Only an EmptyState event scrolls to the top; other reselect states are ignored.
                if (isTimelineActive && it is UiState.EmptyState) {
                    recycler_view?.scrollToPosition(0)
                }
            }
        )

        // The field outlives the view, so a subscription left from an earlier view is disposed
        // before a new one is made.
        statusObserver?.apply { DisposableHelper.dispose(this) }

        if (isTimelineTabSelected()) {
            // combineLatest emits only once both sources have emitted, then again on each change
            // of either; both are moved to the main thread because the combiner updates views.
            statusObserver = Observable.combineLatest(
                PhotoManager.upload.statusObservable.observeOn(AndroidSchedulers.mainThread()),
                PhotosHelper.localScanStatusSubjectFlow.observeOn(AndroidSchedulers.mainThread()),
                { uploadStatus: UploadStatus, isLocalScanned: Boolean ->
                    val reasons = uploadStatus.reasons
                    // Checks run in priority order, so one message wins. For example, reasons
                    // LOW_CLOUD_STORAGE and NO_CONNECTION with the scan done show the storage
                    // message and ignore NO_CONNECTION.
                    when {
                        reasons.contains(UploadStatus.Reason.BACKEND_NOT_READ) -> {
                            setStatusWidgetVisible(true)
                            if (reasons.contains(UploadStatus.Reason.NO_CONNECTION)) {
                                timeline_widget_arrow?.setVisibleOrGone(false)
                                timeline_widget_progress_bar?.setVisibleOrGone(false)
                                timeline_widget_icon?.setImageResource(R.drawable.ic_timeline_widget_connection_lost)
                                timeline_widget_title?.setText(R.string.l_notification_offlineError)
                                timeline_widget_subtitle?.setVisibleOrGone(false)
                                // The empty listener replaces whatever action an earlier emission
                                // set, since the same views are reused for every message.
                                timeline_widget_layout_clickable?.setOnClickListener {}
                            } else {
                                timeline_widget_arrow?.setVisibleOrGone(false)
                                timeline_widget_progress_bar?.setVisibleOrGone(true)
                                timeline_widget_icon?.setImageDrawable(null)
                                timeline_widget_title?.setText(R.string.l_notification_gettingPhotos)
                                timeline_widget_subtitle?.setVisibleOrGone(false)
                                timeline_widget_layout_clickable?.setOnClickListener {}
                            }
                        }
                        reasons.contains(UploadStatus.Reason.LOW_CLOUD_STORAGE) -> {
                            setStatusWidgetVisible(true)
                            timeline_widget_arrow?.setVisibleOrGone(true)
                            timeline_widget_progress_bar?.setVisibleOrGone(false)
                            timeline_widget_icon?.setImageResource(R.drawable.ic_timeline_widget_warning)
                            timeline_widget_title?.setText(R.string.l_notification_spaceError)
                            timeline_widget_subtitle?.setVisibleOrGone(true)
                            timeline_widget_subtitle?.setText(R.string.l_common_upgrade)
                            timeline_widget_layout_clickable?.setOnClickListener {
                                withNavController {
                                    navigateSafe(R.id.action_portal_photos_to_go_premium)
                                }
                            }
                        }
                        reasons.contains(UploadStatus.Reason.STORAGE_PERMISSION_NOT_GRANTED) -> {
                            setStatusWidgetVisible(true)
                            timeline_widget_arrow?.setVisibleOrGone(true)
                            timeline_widget_progress_bar?.setVisibleOrGone(false)
                            timeline_widget_icon?.setImageResource(R.drawable.ic_timeline_widget_warning)
                            timeline_widget_title?.setText(R.string.l_notification_storagePermNotGranted)
                            timeline_widget_subtitle?.setVisibleOrGone(true)
                            timeline_widget_subtitle?.setText(R.string.a_notification_resumeUpload)
                            timeline_widget_layout_clickable?.setOnClickListener {
                                withNavController {
                                    navigateSafe(R.id.action_portal_photos_to_app_settings)
                                }
                            }
                        }
                        // Reached only when none of the first three reasons holds; then
                        // AUTO_UPLOAD_DISABLED beats NO_CONNECTION_WIFI, which beats
                        // NO_CONNECTION, which beats LOW_BATTERY.
                        isLocalScanned -> {
                            if (reasons.contains(UploadStatus.Reason.AUTO_UPLOAD_DISABLED)) {
                                setStatusWidgetVisible(true)
                                timeline_widget_arrow?.setVisibleOrGone(true)
                                timeline_widget_progress_bar?.setVisibleOrGone(false)
                                timeline_widget_icon?.setImageResource(R.drawable.ic_timeline_widget_autoupload_disabled)
                                timeline_widget_title?.setText(R.string.l_notification_autoUploadDisabled)
                                timeline_widget_subtitle?.setVisibleOrGone(true)
                                timeline_widget_subtitle?.setText(R.string.a_notification_clickToEnable)
                                timeline_widget_layout_clickable?.setOnClickListener {
                                    withNavController {
                                        navigateSafe(R.id.action_portal_photos_to_photos_settings)
                                    }
                                }
                            } else if (reasons.contains(UploadStatus.Reason.NO_CONNECTION_WIFI)) {
                                setStatusWidgetVisible(true)
                                timeline_widget_arrow?.setVisibleOrGone(true)
                                timeline_widget_progress_bar?.setVisibleOrGone(false)
                                timeline_widget_icon?.setImageResource(R.drawable.ic_timeline_widget_connection_lost)
                                timeline_widget_title?.setText(R.string.l_notification_noWifi)
                                timeline_widget_subtitle?.setVisibleOrGone(true)
                                timeline_widget_subtitle?.setText(R.string.l_notification_uploadWillResumeLater)
                                timeline_widget_layout_clickable?.setOnClickListener {
                                    withNavController {
                                        // Tapping the no-Wi-Fi message goes to the go-premium
                                        // destination.
                                        this.navigateSafe(R.id.action_portal_photos_to_go_premium)
                                    }
                                }
                            } else if (reasons.contains(UploadStatus.Reason.NO_CONNECTION)) {

                                setStatusWidgetVisible(true)
                                timeline_widget_arrow?.setVisibleOrGone(false)
                                timeline_widget_progress_bar?.setVisibleOrGone(false)
                                timeline_widget_icon?.setImageResource(R.drawable.ic_timeline_widget_connection_lost)
                                timeline_widget_title?.setText(R.string.l_notification_waitingForInternetConnection)
                                timeline_widget_subtitle?.setVisibleOrGone(true)
                                timeline_widget_subtitle?.setText(R.string.l_notification_uploadWillResumeLater)
                                timeline_widget_layout_clickable?.setOnClickListener {}
                            } else if (reasons.contains(UploadStatus.Reason.LOW_BATTERY)) {
                                setStatusWidgetVisible(true)
                                timeline_widget_arrow?.setVisibleOrGone(false)
                                timeline_widget_progress_bar?.setVisibleOrGone(false)
                                timeline_widget_icon?.setImageResource(R.drawable.ic_timeline_widget_battery)
                                timeline_widget_title?.setText(R.string.l_notification_LowBattery)
                                timeline_widget_subtitle?.setVisibleOrGone(true)
                                timeline_widget_subtitle?.setText(R.string.l_notification_uploadWillResumeLater)
                                timeline_widget_layout_clickable?.setOnClickListener { }
                            } else {
                                // With the scan done and no listed reason, the widget is hidden.
                                setStatusWidgetVisible(false)
                            }
                        }
                        else -> {
                            // Local scan not yet done and no blocking reason, so a progress
                            // message is shown.
                            setStatusWidgetVisible(true)
                            timeline_widget_arrow?.setVisibleOrGone(false)
                            timeline_widget_progress_bar?.setVisibleOrGone(true)
                            timeline_widget_icon?.setImageDrawable(null)
                            timeline_widget_title?.setText(R.string.l_notification_searchingPhotosAndVideos)
                            timeline_widget_subtitle?.setVisibleOrGone(false)
                            timeline_widget_layout_clickable?.setOnClickListener {}
                        }
                    }
                    // The combined value is only the rendering itself.
                    Unit
                }
            ).subscribe() as LambdaObserver<*>
        } else {
            // Fewer than two members shows the invite prompt: a list of 1 shows it, a list of 2
            // hides the widget.
            statusObserver = PhotoManager.familyManager.familyMembersObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { members ->
                    val needInvite = members.size < 2
                    if (needInvite) {
                        setStatusWidgetVisible(true)
                        timeline_widget_arrow?.setVisibleOrGone(true)
                        timeline_widget_icon?.setImageResource(R.drawable.ic_timeline_widget_invite)
                        timeline_widget_title?.setText(R.string.a_notification_inviteFamilyMembers)
                        timeline_widget_subtitle?.setVisibleOrGone(false)
                        // Sends the family's invite link.
                        timeline_widget_layout_clickable?.setOnClickListener(TimelineSettingsClickListener(this, 1))
                        setStatusWidgetVisible(true)
                    } else {
                        setStatusWidgetVisible(false)
                    }
                } as LambdaObserver<*>
        }

        // Covers a view recreated with data already loaded, when onStateChanged will not see a
        // LOADING to NOT_EMPTY change.
        if (state == State.NOT_EMPTY && isTimelineTabSelected()) scrollToSavedPosition()
    }

    /**
     * Saves the first visible position and the top of its view as the offset, using 0 when that
     * position has no view, then calls super.onPause(). A negative position keeps the earlier scrollInfo.
     * Throws if gridLayoutManager is null.
     */
    override fun onPause() {
        if (isTimelineTabSelected()) {
            // Throws if gridLayoutManager is null; a negative position means no item is visible.
            val position = gridLayoutManager!!.findFirstVisibleItemPosition()
            val firstView = gridLayoutManager!!.findViewByPosition(position)
            val offset = firstView?.top ?: 0
            if (position >= 0) {
                navViewModel().pageScrollState = ScrollInfo(position, offset)
                logVerbose(TAG, "save scrollInfo: ${navViewModel().pageScrollState}")
            }
        }
        super.onPause()
    }

    /**
     * AppBarLayout reports 0 when fully expanded and negative values as it collapses, so
     * scrollOffset is 0 or below.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        scrollOffset = verticalOffset
        photos_status_widget?.translationY = bottomNavOffset
    }

    override fun onDestroyView() {
        // Subscriptions and listeners are released before super tears the view down, so none of
        // them touches views that are gone.
        statusObserver?.apply { DisposableHelper.dispose(this) }
        disposable?.dispose()
        appbarLayout?.removeOnOffsetChangedListener(this)
        bottomNavBehavior?.removeOffsetChangeListener(bottomNavOffsetListener)
        super.onDestroyView()
    }

    // Scrolls the list down by the app bar height once the next layout pass is drawn
    class ScrollAfterLayout(
        private val recycler: StickyRecyclerView,
        private val fragment: TimelineFragment
    ) : Runnable {
        /**
         * The positive app bar height scrolls the list content upward by that many pixels.
         */
        override fun run() {
            recycler.scrollBy(0, fragment.getAppBarHeight)
        }
    }
}
