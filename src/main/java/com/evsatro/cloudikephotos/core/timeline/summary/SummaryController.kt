/*
 * Publishes a timeline summary (latest item plus photo, video and trash counts) through a
 * BehaviorSubject. The summary comes first from local database queries and then from a backend
 * fetch. The local stream is subscribed at construction and stays live until the first successful
 * backend fetch, which disposes it. From then on only backend results reach the subject.
 * Concurrent reloadBackend calls share one CompletableSubject while a fetch is in flight, and
 * stopReload cancels that fetch and completes the waiters.
 */
package com.evsatro.cloudikephotos.core.timeline.summary

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.TimelineSummary
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.internaldto.TimelineItemDto
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.rest.dto.PhotoItemListDto
import com.evsatro.cloudikephotos.core.rest.dto.PhotosSummaryDto
import com.evsatro.cloudikephotos.core.search.toPhotoItem
import com.evsatro.cloudikephotos.core.utils.tagSuffix

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function4
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.CompletableSubject

class SummaryController(private val isFamily: Boolean, private val db: PhotoDatabase) {
    private val TAG = "PhSumScan${tagSuffix(isFamily)}"

    /**
     * Keeps the latest summary, so a new subscriber gets the current value at once.
     */
    val summarySubj: BehaviorSubject<TimelineSummary> = BehaviorSubject.create()

    /**
     * Disposed in the backend success path, so database changes stop reaching summarySubj after
     * the first successful fetch.
     */
    private val localSummaryDisposable: Disposable = createLocalSummaryObservable().subscribe {
        summarySubj.onNext(it)
    }

    /**
     * combineLatest emits nothing until all four queries have emitted at least once;
     * distinctUntilChanged drops repeated identical query results.
     */
    private fun createLocalSummaryObservable() = with(db.timelineDao()) {
        Observable.combineLatest(
            getLastBackendTimelineItemAsync().distinctUntilChanged(),
            getBackendItemCountByTypeAsync(PhotoAttrEntity.MediaType.PHOTO.name).distinctUntilChanged(),
            getBackendItemCountByTypeAsync(PhotoAttrEntity.MediaType.VIDEO.name).distinctUntilChanged(),
            getTrashItemCountAsync().distinctUntilChanged(),
            Function4 { timelineItemList: List<TimelineItemDto>, imageCount: Int, videoCount: Int, trashCount: Int ->
                TimelineSummary(
                    timelineItemList.firstOrNull()?.toPhotoItem(),
                    imageCount,
                    videoCount,
                    trashCount
                )
            }
        )
    }

    @Volatile
    private var fetchBackendCompletable: CompletableSubject? = null

    @Volatile
    private var fetchBackendDisposable: Disposable? = null

    @Synchronized
    fun reloadBackend(evsatroService: EvsatroService): Completable {
        // A new fetch starts only when none exists or the previous one has finished or failed;
        // otherwise callers get the in-flight subject.
        if (fetchBackendCompletable == null || fetchBackendCompletable?.hasComplete() == true || fetchBackendCompletable?.hasThrowable() == true) {
            fetchBackendCompletable = CompletableSubject.create()
            // Single.defer asks the task for the Single at subscription time, and that
            // subscription runs on the io scheduler.
            fetchBackendDisposable = Single.defer(SummaryComputeTask(this, evsatroService))
                .subscribeOn(Schedulers.io())
                .doOnDispose {
                    // When stopReload disposes the fetch, waiting callers get completion rather
                    // than an error, and clearing the field lets the next call start afresh.
                    synchronized(this) {
                        fetchBackendCompletable?.onComplete()
                        fetchBackendCompletable = null
                    }
                }.subscribeBy(
                    onError = {
                        synchronized(this) {
                            Logger.main().e(TAG, "Error reading summary from backend", it)
                            // Waiting callers receive the backend error, and clearing the field
                            // lets a later reload retry.
                            fetchBackendCompletable?.onError(it)
                            fetchBackendCompletable = null
                        }
                    },
                    onSuccess = {
                        synchronized(this) {
                            // The local stream is disposed outside the lock, after waiters are
                            // released, so the backend summary is not overwritten by later local
                            // emissions.
                            fetchBackendCompletable?.onComplete()
                            fetchBackendCompletable = null
                        }
                        localSummaryDisposable.dispose()
                        summarySubj.onNext(it)
                    }
                )
        }
        return fetchBackendCompletable!!
    }

    /**
     * Does nothing if no fetch has been started.
     */
    internal fun stopReload() {
        fetchBackendDisposable?.dispose()
    }

    /**
     * Both requests run with retry and are zipped, so the Single fails if either fails; the latest
     * item is null when the returned page has no items.
     */
    fun createFetchSingle(service: EvsatroService): Single<TimelineSummary> = Single.zip(
        service.getPhotosSummary(
            PhotoManager.token,
            PhotoManager.userId(isFamily)
        ).withRetry(),
        service.getPhotosFirst(
            PhotoManager.token,
            PhotoManager.userId(isFamily),
            1, null
        ).withRetry(),
        BiFunction { summaryDto: PhotosSummaryDto, photoItemListDto: PhotoItemListDto ->
            TimelineSummary(
                photoItemListDto.embedded.items.firstOrNull()?.toPhotoItem(-1L),
                summaryDto.imageCount,
                summaryDto.videoCount,
                summaryDto.trashCount
            )
        }
    )
}
