/*
 * Gives one photo timeline, personal or family as chosen by isFamily, a single entry point over
 * its database, backend service, background work and event posting. Reads come from timeline DAO
 * queries, either as paged streams or as month sections grouped by year, and each row is converted
 * to PhotoItem. Local gallery scans run as a bucket scan followed by a media scan. All callers
 * share one CompletableSubject that is guarded by the instance monitor, and status changes are
 * pushed through eventManager. Background scans are enqueued in WorkManager under one unique name,
 * and media events are queued in MediaEventStorage and posted by a long-lived flowable.
 */
package com.evsatro.cloudikephotos.core.timeline

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import androidx.paging.rxjava2.observable
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.BucketItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItemContent
import com.evsatro.cloudikephotos.core.data.dto.TimelineSummary
import com.evsatro.cloudikephotos.core.data.dto.YearSectionInfo
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoFilterEntity
import com.evsatro.cloudikephotos.core.data.internaldto.MonthSectionDto
import com.evsatro.cloudikephotos.core.data.internaldto.TimelineItemDto
import com.evsatro.cloudikephotos.core.events.EventManager
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemContentDto
import com.evsatro.cloudikephotos.core.rest.dto.toPhotoItemContent
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.timeline.eventstorage.MediaEventPost
import com.evsatro.cloudikephotos.core.timeline.eventstorage.MediaEventStorage
import com.evsatro.cloudikephotos.core.timeline.foreground.ScanNotificationProvider
import com.evsatro.cloudikephotos.core.timeline.foreground.ScanWorker
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendScanInternal
import com.evsatro.cloudikephotos.core.timeline.scanlocal.BucketDaoHelper
import com.evsatro.cloudikephotos.core.timeline.scanlocal.BucketScanOnSubs
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalScanOnSubs
import com.evsatro.cloudikephotos.core.timeline.summary.SummaryController
import com.evsatro.cloudikephotos.core.timeline.util.FetchPhotosByBackendIdsOnSub
import com.evsatro.cloudikephotos.core.utils.mappingExecutor
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapperImpl
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import okhttp3.logging.HttpLoggingInterceptor

/**
 * isFamily selects the database, user id and log tag suffix, and reloadLocal and
 * setScanNotificationProvider throw when it is true.
 */
class Timeline(
    private val isFamily: Boolean,
    private val backendScanner: BackendScanInternal,
    internal val eventManager: EventManager,
) {
    /**
     * These helpers receive the Timeline as an argument, so the lambdas in the class can call them
     * without nesting their logic.
     */
    companion object {
        /**
         * This list is also the payload of the PermissionsNotGrantedException that reloadLocal
         * reports when permissions are missing.
         */
        val REQUIRED_PERMISSIONS = LocalScanOnSubs.REQUIRED_PERMISSIONS

        /**
         * Periodic and triggered scans are enqueued under this one name, and cancelBackgroundScans
         * and isBackgroundScanScheduled look it up, so they all act on whichever request is
         * currently registered under it.
         */
        private const val BKG_SCAN_WORK_NAME = "com.evsatro.photos.BkgScanWork"
        /**
         * 3600000 ms is one hour between periodic scan runs.
         */
        private const val BKG_SCAN_INTERVAL = 3600000L

        /**
         * All four pagers share this config, which loads 96 items per page and fetches the next
         * page when the view comes within 24 items of the loaded edge.
         */
        private val pagingConfig = PagingConfig(pageSize = 96, prefetchDistance = 24)

        /**
         * Both the bucket DAO and the timeline DAO are passed, and the callers wrap the call in
         * runInTransaction.
         */
        private fun setAllBucketsEnabledInDb(enabled: Boolean, db: PhotoDatabase) {
            BucketDaoHelper.setAllBucketsEnabled(
                enabled,
                db.bucketDao(), db.timelineDao()
            )
        }

        private fun setBucketsEnabledInDb(
            bucketIdList: List<String>, enabled: Boolean, db: PhotoDatabase
        ) {
            BucketDaoHelper.setMultiBucketsEnabled(
                bucketIdList, enabled,
                db.bucketDao(), db.timelineDao()
            )
        }

        /**
         * The personal database (false) is always used here, whatever the timeline's isFamily is.
         * The update and the read-back for logging share one transaction, and the emitter is
         * completed only after it, so an exception thrown inside skips onComplete and reaches the
         * subscriber's onError.
         */
        private fun setBucketEnabledOnEmitter(
            bucketId: String,
            enabled: Boolean,
            timeline: Timeline,
            emitter: CompletableEmitter
        ) {
            val db = PhotoManager.database(false)
            db.runInTransaction {
                BucketDaoHelper.setBucketEnabled(
                    bucketId, enabled,
                    db.bucketDao(), db.timelineDao()
                )
                val bucket = db.bucketDao().getBucketById(bucketId)
                Logger.main().v(timeline.TAG, "Bucket enabled=$enabled, $bucket")
            }

            emitter.onComplete()
        }

        /**
         * The current status is copied with only its local scan status set to RUNNING, and every
         * other field is kept.
         */
        private fun markLocalScanRunning(timeline: Timeline, disposable: Disposable) {
            val status = timeline.eventManager.currentEventSummary.scanStatusChangeEvent.value
            timeline.eventManager.pushEvent(
                InternalEvent.ScanStatusChangeEvent(
                    status.copy(localScanStatus = ScanStatus.Status.RUNNING)
                )
            )
        }

        private fun extractScanStatus(it: InternalEvent.ScanStatusChangeEvent) = it.value

        private fun mapFilteredItemsToPhotos(it: List<TimelineItemDto>) = it.map { it.toPhotoItem() }

        /**
         * The filter is always stored with id 1, and its uploaded flag and media-type string are
         * derived from TimelineFilter.
         */
        private fun saveFilterToDb(timeline: Timeline, it: TimelineFilter) {
            timeline.db.timelineDao().setFilter(
                PhotoFilterEntity(1, it.toUploadedFlag(), it.toMediaTypeStr())
            )
        }

        private fun mapSectionItemsToPhotos(
            it: List<TimelineItemDto>
        ) = it.map { it.toPhotoItem() }

        private fun mapBucketEntitiesToItems(
            it: List<BucketEntity>
        ): List<BucketItem> = it.map { it.toBucketItem() }

        private fun mapItemToPhotoItem(item: TimelineItemDto) = item.toPhotoItem()

        private fun mapToPhotoItemContent(it: MediaItemContentDto) = it.toPhotoItemContent()

        /**
         * The conversion runs on mappingExecutor instead of on the thread that collects the page.
         */
        private fun mapFilteredPagingData(d: PagingData<TimelineItemDto>) =
            d.map(mappingExecutor) { it.toPhotoItem() }

        private fun mapPagingData(
            d: PagingData<TimelineItemDto>
        ) = d.map(mappingExecutor) { it.toPhotoItem() }

        /**
         * Month sections are bucketed by headerYear. Each year's timestamp is one more than its
         * newest createdOrigAt; for example, months at 100 and 250 in one year give 251. getOrPut
         * always adds at least one month, so maxOf never sees an empty list.
         */
        private fun groupMonthSectionsByYear(
            timeline: Timeline, it: List<MonthSectionDto>
        ): List<YearSectionInfo> {
            val startTime = System.currentTimeMillis()
            val yearsMap = mutableMapOf<String, MutableList<MonthSectionDto>>()
            it.forEach { msec ->
                yearsMap.getOrPut(msec.headerYear, { mutableListOf() })
                    .add(msec)
            }
            // mutableMapOf keeps insertion order, so years come out in the order their first month
            // appears, and months inside a year keep their input order.
            val result = yearsMap.map { e ->
                YearSectionInfo(
                    timestamp = e.value.maxOf { it.createdOrigAt } + 1,
                    monthSections = e.value.map { it.toSectionInfo() }
                )
            }
            Logger.main().v(
                timeline.TAG,
                "Monthly section grouping took ${System.currentTimeMillis() - startTime}"
            )
            return result
        }
    }

    internal val TAG = "PhTimeline".plus(tagSuffix(isFamily))
    /**
     * The service is built on first use, and its client logs full request and response bodies
     * through Logger under this timeline's TAG.
     */
    internal val evsatroService: EvsatroService by lazy {
        PhotoManager.retrofitBuilder.let {
            it.client(
                PhotoManager.httpClientBuilder
                    .addInterceptor(
                        HttpLoggingInterceptor { message -> Logger.main().v(TAG, message) }
                            .setLevel(HttpLoggingInterceptor.Level.BODY)
                    )
                    .build()
            )
            it.build().create(EvsatroService::class.java)
        }
    }

    /**
     * Although lazy, this is resolved during construction, because the summaryController,
     * monthlySectionsGroupedByYearsObservable and init initializers all touch db.
     */
    private val db by lazy { PhotoManager.database(isFamily) }
    val operations = TimelineOperations(isFamily)

    /**
     * This is the subject handed to every reloadLocal caller while a local scan runs. It is read
     * and written only under the Timeline monitor, and it is null or terminated when no scan is
     * pending.
     */
    @Volatile
    private var fetchLocalCompletable: CompletableSubject? = null

    /**
     * Disposing this from stopReloadTimeline makes the doFinally in reloadLocal fail a pending
     * subject with CancellationException.
     */
    @Volatile
    private var fetchLocalDisposable: Disposable? = null

    private val summaryController = SummaryController(isFamily, db)
    val summaryObservable: Observable<TimelineSummary> =
        summaryController.summarySubj

    /**
     * This is set only through setScanNotificationProvider, which refuses family timelines.
     */
    internal val scanNotificationProviderRef =
        AtomicReference<ScanNotificationProvider?>(null)

    /**
     * The field changes at once, but the database write is queued on transactionExecutor, so a
     * query run right after the assignment may still see the previous filter.
     */
    var filter: TimelineFilter = TimelineFilter.createDefault()
        set(value) {
            field = value
            writeFilterToDb(value)
        }

    /**
     * Property initializers run in declaration order, so filter already holds the default here,
     * and the stored filter matches it from construction on.
     */
    init {
        writeFilterToDb(filter)
    }

    val scanStatusObservable: Observable<ScanStatus> by lazy {
        eventManager.getScanStatusChangeEventObservable()
            .map { extractScanStatus(it) }
    }

    /**
     * publish().refCount() shares one DAO subscription among all subscribers. It connects on the
     * first subscriber and disconnects after the last, so the year grouping runs once per database
     * emission rather than once per subscriber.
     */
    val monthlySectionsGroupedByYearsObservable: Observable<List<YearSectionInfo>> =
        db.timelineDao().getTimelineMonthSectionsAsync()
            .map { groupMonthSectionsByYear(this, it) }.publish().refCount()

    private val mediaEventStorage = MediaEventStorage(isFamily)
    private var postEventsDisposable: Disposable? = null
    /**
     * Values pushed here reach MediaEventPost as its force trigger. LATEST backpressure keeps only
     * the newest pending value, and a PublishSubject drops values sent while posting is not
     * subscribed.
     */
    private val forcePostEventsSubj = PublishSubject.create<Long>()

    private fun writeFilterToDb(value: TimelineFilter) {
        db.transactionExecutor.execute { saveFilterToDb(this, value) }
    }

    /**
     * Calls are no-ops while a live posting subscription exists, and a new one starts after
     * stopPostingEvents has disposed it. The token and user id are read once, when posting starts.
     * The three subscribeBy lambdas are onError, onComplete and onNext, in that order.
     */
    private fun startPostingEvents() {
        if (postEventsDisposable != null && !postEventsDisposable!!.isDisposed) return
        postEventsDisposable = MediaEventPost.createFlowable(
            mediaEventStorage, PhotoManager.token, PhotoManager.userId(isFamily),
            evsatroService, forcePostEventsSubj.toFlowable(BackpressureStrategy.LATEST)
        ).subscribeBy(
            { Logger.main().e(TAG, "Error should never be received", it) },
            { Logger.main().e(TAG, "Posting should never end") },
            { Logger.main().v(TAG, "Post media events succeeded") }
        )
    }

    internal fun cancelBackgroundScans() {
        PhotoManager.workManager.cancelUniqueWork(BKG_SCAN_WORK_NAME)
        Logger.main().i(TAG, "Background scan worker removed from work manager")
    }

    /**
     * The DAO deletions commit together in one transaction, and the event storage is cleared after
     * it, outside the transaction.
     */
    internal fun clearData() {
        db.runInTransaction {
            db.timelineDao().deleteAllPhotos()
            db.timelineDao().deleteAllAttrs()
            db.timelineDao().deleteAllFiles()
            db.timelineDao().deleteAllUploads()
            db.timelineDao().clearFilter()
            db.bucketDao().deleteAll()
        }
        mediaEventStorage.clear()
        Logger.main().i(TAG, "Timeline cleared")
    }

    /**
     * Each call builds a new Pager, and its factory lambda creates a fresh PagingSource whenever
     * the previous one is invalidated.
     */
    fun createFilteredPagingFlow() =
        Pager(pagingConfig) { db.timelineDao().getFilteredTimelineItemsPagingSource() }
            .flow.map { d -> d.map(mappingExecutor) { it.toPhotoItem() } }

    /**
     * This has the same source and mapping as the flow variant but is exposed as an RxJava
     * Observable.
     */
    fun createFilteredPagingObservable() =
        Pager(pagingConfig) { db.timelineDao().getFilteredTimelineItemsPagingSource() }.observable
            .map { mapFilteredPagingData(it) }

    /**
     * Unlike getFacesFromPhoto, no subscribeOn is applied here, so the fetch starts on the
     * subscribing thread unless FetchPhotosByBackendIdsOnSub switches threads itself.
     */
    fun createObservableForPhotosWithBackendIds(photoBackendIds: List<String>) =
        this.isFamily.let {
            Single.create(
                FetchPhotosByBackendIdsOnSub(
                    PhotoManager.token,
                    userId = PhotoManager.userId(it),
                    photoBackendIds = photoBackendIds,
                    service = evsatroService,
                    database = PhotoManager.database(it),
                    logger = LoggerWrapperImpl
                )
            )
        }

    fun createPagingFlow() =
        Pager(pagingConfig) { db.timelineDao().getAllTimelineItemsPagingSource() }
            .flow.map { d -> d.map(mappingExecutor) { it.toPhotoItem() } }

    fun createPagingObservable() =
        Pager(pagingConfig) { db.timelineDao().getAllTimelineItemsPagingSource() }.observable
            .map { mapPagingData(it) }

    /**
     * The value is pushed into forcePostEventsSubj, and it has an effect only while
     * startPostingEvents has a live subscription.
     */
    fun forcePostMediaEvents() {
        forcePostEventsSubj.onNext(-10)
    }

    /**
     * KEEP leaves any unfinished work already under the shared name untouched, and the job runs
     * hourly but only with a network connection.
     */
    internal fun setupPeriodicScans() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val workRequest = PeriodicWorkRequest
            .Builder(ScanWorker::class.java, BKG_SCAN_INTERVAL, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .build()
        PhotoManager.workManager
            .enqueueUniquePeriodicWork(BKG_SCAN_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, workRequest)
        Logger.main().i(TAG, "Periodic background scan worker added to work manager")
    }

    /**
     * REPLACE cancels any unfinished work already under the shared name. Content triggers that
     * include descendant URIs, together with a 20 second update delay, batch bursts of media store
     * changes into one run.
     */
    internal fun setupTriggeredScans() {
        // Runs when the media store content of photos or videos changes
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .addContentUriTrigger(LocalMediaTypeContainer.PHOTO.mediaUri, true)
            .addContentUriTrigger(LocalMediaTypeContainer.VIDEO.mediaUri, true)
            .setTriggerContentUpdateDelay(TimeUnit.SECONDS.toMillis(20), TimeUnit.MILLISECONDS)
            .build()
        val workRequest = OneTimeWorkRequest.Builder(ScanWorker::class.java)
            .setConstraints(constraints)
            .build()
        PhotoManager.workManager
            .enqueueUniqueWork(BKG_SCAN_WORK_NAME, ExistingWorkPolicy.REPLACE, workRequest)
        Logger.main().i(TAG, "Triggered background scan worker added to work manager")
    }

    /**
     * This always reads the personal database, since buckets are used only by local gallery scans
     * there.
     */
    fun getBucketListObservable() =
        PhotoManager.database(false).bucketDao().getAllBucketsAsync()
            .map { mapBucketEntitiesToItems(it) }

    fun getFacesFromPhoto(photoItem: PhotoItem) =
        Single.create(FetchFacesByPhotoOnSubs(photoItem, isFamily, evsatroService))
            .subscribeOn(Schedulers.io())

    /**
     * The bounds are normalized first, so a descending range such as 500..100 is queried as 100 to
     * 500 rather than being treated as empty.
     */
    fun getFilteredSectionPhotosObservable(range: LongRange) =
        db.timelineDao()
            .getFilteredTimelineItemsInRangeAsync(
                minOf(range.first, range.last), maxOf(range.first, range.last)
            )
            .map { mapFilteredItemsToPhotos(it) }

    /**
     * A null backendId yields an error Single. When backendId is set, contentUrl is dereferenced
     * with !! while the Single is being built, so a null contentUrl throws to the caller instead
     * of coming through the Single.
     */
    fun getPhotoContent(photoItem: PhotoItem): Single<PhotoItemContent> {
        Logger.main().v(TAG, "Getting stream link for " + photoItem)
        return photoItem.backendId?.let {
            evsatroService.getPhotoItemContent(photoItem.contentUrl!!, PhotoManager.token)
                .subscribeOn(Schedulers.io())
                .withRetry()
                .map { mapToPhotoItemContent(it) }
        } ?: Single.error(IllegalArgumentException("Photo was not uploaded to backend: $photoItem"))
    }

    fun getPhotoDuplicates(photoBackendId: String) =
        Single.create(FetchPhotoDuplicatesOnSubs(isFamily, photoBackendId, evsatroService))
            .subscribeOn(Schedulers.io())

    /**
     * The DAO query is subscribed on the io scheduler, and the conversion to PhotoItem runs
     * downstream of it.
     */
    fun getPhotoItemById(autoId: Long) =
        db.timelineDao().getTimelineItemByAutoId(autoId)
            .subscribeOn(Schedulers.io())
            .map { mapItemToPhotoItem(it) }

    fun getSectionPhotosObservable(range: LongRange) =
        db.timelineDao()
            .getAllTimelineItemsInRangeAsync(
                minOf(range.first, range.last), maxOf(range.first, range.last)
            )
            .map { mapSectionItemsToPhotos(it) }

    /**
     * This takes the first snapshot from the flow and its first WorkInfo. It returns true only
     * when work exists under the name and is not in a finished state, and false when none is
     * registered.
     */
    internal suspend fun isBackgroundScanScheduled(): Boolean {
        val wi = PhotoManager.workManager.getWorkInfosForUniqueWorkFlow(BKG_SCAN_WORK_NAME).first()
            .firstOrNull()
        Logger.main().v(TAG, "Background scan worker info ${wi}; run attempt count: ${wi?.runAttemptCount}")
        return wi?.state?.isFinished == false
    }

    /**
     * Events for photos without a backend id are dropped. Otherwise the event is stored first and
     * posting is started, or kept running if it already is, so stored events get sent.
     */
    fun onMediaEvent(eventType: MediaEventType, photoItem: PhotoItem) {
        if (photoItem.backendId == null) {
            Logger.main().w(TAG, "Skipping photo: it does not have backend id: $photoItem")
            return
        }
        mediaEventStorage.addEvent(eventType, photoItem.backendId!!)
        startPostingEvents()
    }

    /**
     * Every call pushes a MediaStorePermissionGrantedEvent carrying the result, whether true or
     * false.
     */
    fun recheckPermissions(): Boolean =
        LocalScanOnSubs.checkMediaStorePermissions(PhotoManager.context)
            .also {
                eventManager.pushEvent(InternalEvent.MediaStorePermissionGrantedEvent(it))
            }

    fun reloadBackend(full: Boolean) = backendScanner.reload(full)

    @Synchronized
    fun reloadLocal(): Completable {
        if (this.isFamily) {
            throw IllegalStateException("Reload of local gallery supported on personal timeline only")
        }
        // This runs on every call, including calls that only join a scan already in progress.
        PhotoManager.scanController.onScanInitiatedByClientApp()
        val current = fetchLocalCompletable
        // A new scan starts only when no scan is in progress
        if (current == null || current.hasComplete() || current.hasThrowable()) {
            val subject = CompletableSubject.create()
            fetchLocalCompletable = subject
            if (recheckPermissions()) {
                fetchLocalDisposable =
                    Completable.create(BucketScanOnSubs())
                        .andThen(Completable.create(LocalScanOnSubs(eventManager)))
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe { markLocalScanRunning(this@Timeline, it) }
                        .doFinally {
                            synchronized(this@Timeline) {
                                if (!subject.hasComplete() && !subject.hasThrowable()) {
                                    subject.onError(CancellationException("Local scan stopped"))
                                }
                                if (fetchLocalCompletable === subject) fetchLocalCompletable = null
                            }
                        }
                        .subscribeBy(
                            onError = {
                                synchronized(this@Timeline) {
                                    Logger.main().e(
                                        TAG,
                                        "Error reading timeline from local gallery",
                                        it
                                    )
                                    fetchLocalCompletable?.onError(it)
                                    fetchLocalCompletable = null
                                    val status =
                                        eventManager.currentEventSummary.scanStatusChangeEvent.value
                                    eventManager.pushEvent(
                                        InternalEvent.ScanStatusChangeEvent(
                                            status.copy(localScanStatus = ScanStatus.Status.FAILED)
                                        )
                                    )
                                }
                            },
                            onComplete = {
                                synchronized(this@Timeline) {
                                    fetchLocalCompletable?.onComplete()
                                    fetchLocalCompletable = null
                                    val status =
                                        eventManager.currentEventSummary.scanStatusChangeEvent.value
                                    eventManager.pushEvent(
                                        InternalEvent.ScanStatusChangeEvent(
                                            status.copy(localScanStatus = ScanStatus.Status.SUCCEEDED)
                                        )
                                    )
                                }
                            }
                        )
            } else {
                fetchLocalCompletable?.onError(
                    PermissionsNotGrantedException(
                        REQUIRED_PERMISSIONS
                    )
                )
                val status = eventManager.currentEventSummary.scanStatusChangeEvent.value
                eventManager.pushEvent(
                    InternalEvent.ScanStatusChangeEvent(
                        status.copy(localScanStatus = ScanStatus.Status.FAILED)
                    )
                )
            }
        }
        // The field cannot be null here. The callbacks also synchronize on this Timeline, so they
        // cannot clear it while this method still holds the monitor, and in the denied branch it
        // still holds the failed subject.
        return fetchLocalCompletable!!
    }

    fun reloadSummary() = summaryController.reloadBackend(evsatroService)

    /**
     * The update is subscribed eagerly, so it runs even if the caller never subscribes. The
     * returned CompletableSubject caches the result for late subscribers, and it always writes to
     * the personal database.
     */
    fun setAllBucketsEnabled(enabled: Boolean): Completable {
        val result = CompletableSubject.create()
        Completable.create {
            val db = PhotoManager.database(false)
            db.runInTransaction {
                setAllBucketsEnabledInDb(enabled, db)
            }
            Logger.main().v(TAG, "All buckets enabled=$enabled")
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Logger.main().e(TAG, "Error setting all buckets enabled=$enabled", it)
                    result.onError(it)
                },
                onComplete = { result.onComplete() }
            )
        return result
    }

    /**
     * Like setAllBucketsEnabled, this runs eagerly on io and reports through a caching
     * CompletableSubject.
     */
    fun setBucketEnabled(bucketId: String, enabled: Boolean): Completable {
        val result = CompletableSubject.create()
        Completable.create { setBucketEnabledOnEmitter(bucketId, enabled, this, it) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Logger.main().e(TAG, "Error setting bucket enabled=$enabled, $bucketId", it)
                    result.onError(it)
                },
                onComplete = {
                    result.onComplete()
                }
            )
        return result
    }

    /**
     * All listed buckets are changed in a single transaction, so either every change commits or
     * none does.
     */
    fun setBucketsEnabled(bucketIdList: List<String>, enabled: Boolean): Completable {
        val result = CompletableSubject.create()
        Completable.create {
            val db = PhotoManager.database(false)
            db.runInTransaction {
                setBucketsEnabledInDb(bucketIdList, enabled, db)
            }
            Logger.main().v(TAG, "Buckets enabled=$enabled, $bucketIdList")
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Logger.main()
                        .e(TAG, "Error setting buckets enabled=$enabled, $bucketIdList", it)
                    result.onError(it)
                },
                onComplete = { result.onComplete() }
            )
        return result
    }

    fun setScanNotificationProvider(provider: ScanNotificationProvider) {
        if (this.isFamily) {
            throw IllegalStateException("Only personal timeline performs background scan")
        }
        scanNotificationProviderRef.set(provider)
    }

    /**
     * After this, the next onMediaEvent call starts a new posting subscription.
     */
    internal fun stopPostingEvents() {
        postEventsDisposable?.dispose()
    }

    @Synchronized
    internal fun stopReloadTimeline() {
        backendScanner.stopReload()
        summaryController.stopReload()
        fetchLocalDisposable?.dispose()
    }
}
