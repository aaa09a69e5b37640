package com.evsatro.evsatro.ui.photos.utils

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import app.family.ui.FamilyEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.FamilyItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.dto.TimelineSummary
import com.evsatro.cloudikephotos.core.timeline.ScanStatus
import com.evsatro.cloudikephotos.core.timeline.Timeline
import com.evsatro.cloudikephotos.features.albums.Albums
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.evsatro.tool.screenWidth
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.work.Prefs
import albumevents.AlbumChanged
import albumevents.AlbumEvent
import events.PhotosEvent
import events.PhotosItemUpdatedEvent
import events.PhotosItemsMovedIntoTrashEvent
import events.PhotosOperationDoneEvent
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import androidx.paging.PagingData
import androidx.paging.insertSeparators
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import urls.UrlProvider
import java.util.Calendar

/**
 * Glue between the photos screens and PhotoManager: thumbnails, grid sizes, the family state,
 * album reloads, sync start and the upload settings.
 */
object PhotosHelper {
    private const val TAG = "PhotosHelper"
    private const val PHOTO_SPACE_DP = 2
    private const val ALBUM_MARGIN_DP = 16

    enum class PhotosInstanceType { PERSONAL, FAMILY }

    private val disposables = CompositeDisposable()

    private val instanceTypeState = MutableStateFlow<FamilyEvent>(FamilyEvent.FamilyEventNone)
    /** Whether the family collection exists, from the family database. */
    val instanceTypeFlow: StateFlow<FamilyEvent> get() = instanceTypeState

    private val familySummaryState = MutableStateFlow<TimelineSummary?>(null)
    val familySummaryFlow: StateFlow<TimelineSummary?> get() = familySummaryState

    /** True once the local media scan has finished, successfully or not. */
    val localScanStatusSubjectFlow: Observable<Boolean> =
        Observable.defer {
            if (PhotoManager.isInitialized) PhotoManager.timeline.scanStatusObservable.map {
                it.localScanStatus == ScanStatus.Status.SUCCEEDED || it.localScanStatus == ScanStatus.Status.FAILED
            } else Observable.just(false)
        }

    private val busy = MutableStateFlow(false)
    val busyState: StateFlow<Boolean> get() = busy
    private val swipeToRefresh = MutableStateFlow(true)
    val swipeToRefreshEnabled: StateFlow<Boolean> get() = swipeToRefresh

    private val personalAlbumsReloaded = MutableStateFlow(false)
    val albumsPersonalReloadedFlow: StateFlow<Boolean> get() = personalAlbumsReloaded
    private val familyAlbumsReloaded = MutableStateFlow(false)
    val albumsFamilyReloadedFlow: StateFlow<Boolean> get() = familyAlbumsReloaded
    var albumsPersonalReloaded: Boolean
        get() = personalAlbumsReloaded.value
        set(value) { personalAlbumsReloaded.value = value }
    var albumsFamilyReloaded: Boolean
        get() = familyAlbumsReloaded.value
        set(value) { familyAlbumsReloaded.value = value }
    val isAlbumsLoaded: Boolean get() = albumsPersonalReloaded
    val isFamilyAlbumsLoaded: Boolean get() = albumsFamilyReloaded

    private val albumEventsFlow = MutableSharedFlow<AlbumEvent>(extraBufferCapacity = 16)
    val albumEvents: SharedFlow<AlbumEvent> get() = albumEventsFlow
    /** Scope of the album screen that collects albumEvents, while it is started. */
    var albumEventScope: CoroutineScope? = null

    private val timelineFamilyReloaded = MutableStateFlow(false)
    var canAddMedia = true

    // Thumbnails

    /**
     * Glide request for the photo's local file when it has one, else for its smallest backend
     * thumbnail; null when the photo has neither. Corners are rounded by radius dp.
     */
    fun loadPhotoThumbnail(view: View, item: PhotoItem, radius: Int = 0): RequestBuilder<Drawable>? {
        val model: Any = item.localUri ?: item.thumbSmallUrl ?: item.thumbMiddleUrl ?: item.previewUrl ?: return null
        val request = Glide.with(view).load(model)
        return if (radius > 0) request.transform(CenterCrop(), RoundedCorners(dpToPx(radius))) else request.centerCrop()
    }

    /** Request for the larger thumbnail, as album covers use it. */
    fun loadPhoto(view: View, item: PhotoItem?, radius: Int = 0): RequestBuilder<Drawable>? {
        item ?: return null
        val model: Any = item.localUri ?: item.thumbMiddleUrl ?: item.previewUrl ?: item.thumbSmallUrl ?: return null
        val request = Glide.with(view).load(model)
        return if (radius > 0) request.transform(CenterCrop(), RoundedCorners(dpToPx(radius))) else request.centerCrop()
    }

    fun createPhotoRequest(view: View, item: PhotoItem?, radius: Int = 0): RequestBuilder<Drawable>? =
        loadPhoto(view, item, radius)

    // Grid sizes

    fun getPhotoSpace(): Int = dpToPx(PHOTO_SPACE_DP)

    /** Width of one cell when spanCount photos share the screen width with getPhotoSpace() between them. */
    fun calcPhotoItemWidth(spanCount: Int): Int =
        (screenWidth - (spanCount - 1) * getPhotoSpace()) / spanCount

    /** Width of one album cover when spanCount albums share the screen width inside the side margins. */
    fun calcAlbumItemWidth(spanCount: Int): Int =
        (screenWidth - (spanCount + 1) * dpToPx(ALBUM_MARGIN_DP)) / spanCount

    /** Time range (ms) of the calendar month holding the photo's creation time. */
    fun getMonthRange(item: PhotoItem): LongRange {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = item.createdAt
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val start = calendar.timeInMillis
        calendar.add(Calendar.MONTH, 1)
        return start until calendar.timeInMillis
    }

    /**
     * Puts a month header before the first photo of each month: a copy of that photo with id 0,
     * which the timeline adapters show as the header of its month.
     */
    fun insertSeparators(data: PagingData<PhotoItem>): PagingData<PhotoItem> =
        data.insertSeparators { before: PhotoItem?, after: PhotoItem? ->
            when {
                after == null || after.id == 0L -> null
                before == null || getMonthRange(before).first != getMonthRange(after).first -> after.copy(id = 0L)
                else -> null
            }
        }

    // Albums

    fun isSeasonAlbum(album: AlbumItem): Boolean =
        album.type == AlbumItem.AlbumType.SMART && album.smartAlgorithm == AlbumItem.SmartAlgorithm.SEASONS

    /** Fetches the albums, marks the instance reloaded and calls onFinished on the main thread. */
    fun reloadAlbums(albums: Albums, onFinished: () -> Unit) {
        busy.value = true
        swipeToRefresh.value = false
        disposables.add(
            albums.fetchAlbums().completable
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    busy.value = false
                    swipeToRefresh.value = true
                }
                .subscribe({
                    if (albums === PhotoManager.familyAlbums) albumsFamilyReloaded = true
                    else albumsPersonalReloaded = true
                    albumEventsFlow.tryEmit(AlbumChanged)
                    onFinished()
                }, {
                    Logger.main().e(TAG, "albums reload failed", it)
                    onFinished()
                })
        )
    }

    fun refreshAlbums(albums: Albums, onFinished: () -> Unit) = reloadAlbums(albums, onFinished)

    /** callback gets whether the reload succeeded. */
    fun reloadSeasonAlbums(callback: (Boolean) -> Unit) {
        disposables.add(
            PhotoManager.albums.fetchSeasonalAlbums().completable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback(true) }, {
                    Logger.main().e(TAG, "season albums reload failed", it)
                    callback(false)
                })
        )
    }

    // Timeline

    fun setTimelineFamilyReloaded(reloaded: Boolean) {
        timelineFamilyReloaded.value = reloaded
    }

    fun reloadTimeline(timeline: Timeline, onFinished: (() -> Unit)?) {
        disposables.add(
            timeline.reloadBackend(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (timeline === PhotoManager.familyTimeline) timelineFamilyReloaded.value = true
                    onFinished?.invoke()
                }, {
                    Logger.main().e(TAG, "timeline reload failed", it)
                    onFinished?.invoke()
                })
        )
    }

    fun reloadLocalTimeline() {
        disposables.add(PhotoManager.timeline.reloadLocal().subscribeOn(Schedulers.io()).subscribe({}, {
            Logger.main().e(TAG, "local reload failed", it)
        }))
    }

    /** A web socket photos event reloads the timeline of its group from the backend. */
    fun handleTimelineEvent(event: PhotosEvent) {
        if (!PhotoManager.isPreparedToWork) return
        val group = when (event) {
            is PhotosItemUpdatedEvent -> event.group
            is PhotosItemsMovedIntoTrashEvent -> event.group
            is PhotosOperationDoneEvent -> event.group
            else -> return
        }
        reloadTimeline(if (group == "family") PhotoManager.familyTimeline else PhotoManager.timeline, null)
    }

    fun onMediaPermissionGranted() {
        if (!PhotoManager.isPreparedToWork) return
        PhotoManager.timeline.recheckPermissions()
        reloadLocalTimeline()
    }

    // Family

    fun reloadFamily() {
        if (!PhotoManager.isPreparedToWork) return
        disposables.add(
            PhotoManager.familyManager.reloadFamily()
                .andThen(Completable.defer { PhotoManager.familyTimeline.reloadSummary() })
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Logger.main().e(TAG, "family reload failed", it) })
        )
    }

    /**
     * Reloads the family and, when there is one, its timeline, so the family flows emit fresh values.
     * Without a family the family timeline's backend scan fails, and a failed scan marks the backend
     * as not read for the uploader too.
     */
    fun reloadFamilyAndTimeline() {
        reloadFamily()
        if (PhotoManager.isPreparedToWork && instanceTypeState.value is FamilyEvent.FamilyCreated)
            reloadTimeline(PhotoManager.familyTimeline, null)
    }

    fun getInviteLink(family: FamilyItem): String? =
        family.inviteHash?.let { UrlProvider.getBaseUrl().trimEnd('/') + "/family/invite/" + it }

    /** Opens the share chooser with the invite link; does nothing without a link. */
    fun shareInvite(activity: Activity, link: String?, title: String) {
        link ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, link)
        }
        activity.startActivity(Intent.createChooser(intent, title))
    }

    // Sync and upload

    /** Follows the family state and the family summary once PhotoManager is prepared. */
    fun onPhotoManagerReady() {
        disposables.add(
            PhotoManager.familyManager.familyObservable
                .subscribeOn(Schedulers.io())
                .subscribe({
                    val family = it.value
                    instanceTypeState.value =
                        if (family != null) FamilyEvent.FamilyCreated(family) else FamilyEvent.FamilyEventNone
                }, { Logger.main().e(TAG, "family state failed", it) })
        )
        disposables.add(
            PhotoManager.familyTimeline.summaryObservable
                .subscribeOn(Schedulers.io())
                .subscribe({ familySummaryState.value = it }, { Logger.main().e(TAG, "family summary failed", it) })
        )
        updateUploadConfiguration()
    }

    /** Starts the first backend and local scans, the albums and the family. */
    fun startSync() {
        reloadTimeline(PhotoManager.timeline, null)
        reloadLocalTimeline()
        reloadAlbums(PhotoManager.albums) {}
        reloadFamily()
    }

    /** Passes the auto-upload settings from the app's preferences to the photos library. */
    fun updateUploadConfiguration() {
        if (!PhotoManager.isPreparedToWork) return
        val prefs = Prefs.preferences
        val autoUpload = prefs.getBoolean("auto_upload", false)
        PhotoManager.upload.configuration = PhotoManager.upload.configuration.copy(
            isAutoUploadEnabled = autoUpload,
            is3gUploadEnabled = autoUpload && !prefs.getBoolean("auto_upload_wifi", false),
            isVideoUploadEnabled = autoUpload && prefs.getBoolean("auto_upload_video", false)
        )
    }

    /** Auto upload was switched on: errored photos get another try (a database write, off the main thread). */
    fun activatePersonalUpload() {
        if (!PhotoManager.isPreparedToWork) return
        Schedulers.io().scheduleDirect { PhotoManager.upload.resetPermanentErroneousPhotos() }
    }

    fun forceUpload(items: List<PhotoItem>) {
        disposables.add(
            PhotoManager.upload.forceUploadItems(items)
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Logger.main().e(TAG, "force upload failed", it) })
        )
    }

    /** Drops the subscriptions and state of the signed-out session. */
    fun reset() {
        disposables.clear()
        instanceTypeState.value = FamilyEvent.FamilyEventNone
        familySummaryState.value = null
        albumsPersonalReloaded = false
        albumsFamilyReloaded = false
        timelineFamilyReloaded.value = false
        canAddMedia = true
    }
}
