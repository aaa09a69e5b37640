/*
 * Runs a backend timeline scan for either the personal or the family library and shares one
 * in-flight run among all callers. reload creates a CompletableSubject, subscribes a deferred
 * BackendScanCallable chain on the io scheduler, and hands the subject back to callers. The
 * subscription's callbacks report RUNNING when it starts, FAILED on dispose or error, and
 * SUCCEEDED on completion, then clear the subject so the next reload starts a new run. stopReload
 * ends a running scan by disposing it. createScanChain chooses a full or an incremental scanner
 * for photos and for trash from local counts and sync timestamps.
 */
package com.evsatro.cloudikephotos.core.timeline.scanbackend

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.events.EventManager
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.timeline.ScanStatus
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import io.reactivex.Completable
import io.reactivex.CompletableOnSubscribe
import io.reactivex.disposables.Disposable
import io.reactivex.internal.operators.completable.CompletableConcatIterable
import io.reactivex.internal.operators.completable.CompletableMergeIterable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.CancellationException

class BackendScanInternal(
    private val isFamily: Boolean,
    private val eventManager: EventManager,
) {

    private val TAG: String = "PhBkScanInternal${tagSuffix(isFamily)}"

    /**
     * Built lazily on first use; its logging interceptor writes full request and response bodies
     * to the verbose log under TAG.
     */
    private val evsatroService: EvsatroService by lazy {
        PhotoManager.retrofitBuilder
            .client(
                PhotoManager.httpClientBuilder
                    .addInterceptor(
                        HttpLoggingInterceptor { message -> Logger.main().v(TAG, message) }
                            .setLevel(HttpLoggingInterceptor.Level.BODY)
                    )
                    .build()
            )
            .build()
            .create(EvsatroService::class.java)
    }

    @Volatile
    private var scanCompletable: CompletableSubject? = null

    @Volatile
    private var scanDisposable: Disposable? = null

    @Synchronized
    fun reload(createNew: Boolean): Completable {
        // A new scan starts only when no subject is held or the held one has completed or
        // failed. Otherwise concurrent callers get the same Completable and no second chain is
        // built.
        if (scanCompletable == null || scanCompletable!!.hasComplete() || scanCompletable!!.hasThrowable()) {
            scanCompletable = CompletableSubject.create()
            // subscribeBy subscribes at once, so the scan starts during reload itself, not when a
            // caller subscribes to the returned Completable; defer builds the chain at that
            // subscription.
            scanDisposable = Completable.defer(BackendScanCallable(this, createNew))
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    // Only the backend field of the current status is replaced, so other parts of
                    // the summary keep their values.
                    val scanStatus = eventManager.currentEventSummary.scanStatusChangeEvent
                        .value.copy(backendScanStatus = ScanStatus.Status.RUNNING)
                    eventManager.pushEvent(InternalEvent.ScanStatusChangeEvent(scanStatus))
                }
                .doOnDispose {
                    // After dispose the subscribeBy callbacks never run, so this path must
                    // terminate the subject itself; otherwise its subscribers would wait forever.
                    synchronized(this) {
                        scanCompletable?.onError(CancellationException("Backend scan stopped"))
                        scanCompletable = null
                        val scanStatus = eventManager.currentEventSummary.scanStatusChangeEvent
                            .value.copy(backendScanStatus = ScanStatus.Status.FAILED)
                        eventManager.pushEvent(InternalEvent.ScanStatusChangeEvent(scanStatus))
                    }
                }
                .subscribeBy({ ex ->
                    synchronized(this) {
                        Logger.main().e(TAG, "Error reading timeline from backend", ex)
                        // The subject is terminated before it is cleared, so callers already
                        // holding it see this error.
                        scanCompletable?.onError(ex)
                        scanCompletable = null
                        val scanStatus = eventManager.currentEventSummary.scanStatusChangeEvent
                            .value.copy(backendScanStatus = ScanStatus.Status.FAILED)
                        eventManager.pushEvent(InternalEvent.ScanStatusChangeEvent(scanStatus))
                        eventManager.pushEvent(InternalEvent.BackendFetchEvent(false))
                    }
                }, {
                    synchronized(this) {
                        scanCompletable?.onComplete()
                        scanCompletable = null
                        val scanStatus = eventManager.currentEventSummary.scanStatusChangeEvent
                            .value.copy(backendScanStatus = ScanStatus.Status.SUCCEEDED)
                        eventManager.pushEvent(InternalEvent.ScanStatusChangeEvent(scanStatus))
                        eventManager.pushEvent(InternalEvent.BackendFetchEvent(true))
                    }
                })
        }
        return scanCompletable!!
    }

    fun createScanChain(createNew: Boolean): Completable {
        val timelineDao = PhotoManager.database(isFamily).timelineDao()
        val prefs = PhotoManager.prefs(isFamily)
        val hasPhotosOnBackend = timelineDao.getBackendPhotosCount() > 0
        val isPhotosSynced = prefs.photosLastUpdatedAt > 0L

        val hasTrashOnBackend = timelineDao.getBackendTrashPhotosCount() > 0
        // Trash counts as synced only when both of its timestamps are positive.
        val isTrashPhotosSynced = prefs.trashLastUpdatedAt > 0L &&
                prefs.trashOperationsLastCreatedAt > 0L

        val scanners: List<CompletableOnSubscribe> = listOf(
            if (createNew || !(hasPhotosOnBackend && isPhotosSynced)) {
                BackendFullScanOnSubs(false, isFamily, evsatroService)
            } else {
                BackendIncScanOnSubs(isFamily, evsatroService)
            },
            if (createNew || !(hasTrashOnBackend && isTrashPhotosSynced)) {
                BackendFullScanOnSubs(true, isFamily, evsatroService)
            } else {
                // Both incremental branches build BackendIncScanOnSubs with the same arguments and
                // no trash flag.
                BackendIncScanOnSubs(isFamily, evsatroService)
            }
        )

        check(scanners.size == 2) { "There must be 2 scanners in the list" }

        return when {
            // Two full scans (photos and trash) are merged and run concurrently; an error from
            // either ends the merged Completable.
            scanners.all { it is BackendFullScanOnSubs } ->
                CompletableMergeIterable(
                    scanners.map { scanner -> Completable.create(scanner) }
                )
            // Both entries are built with identical arguments, so only the first is run.
            scanners.all { it is BackendIncScanOnSubs } ->
                Completable.create(scanners[0])
            else -> {
                val fullScanner = scanners.firstOrNull { it is BackendFullScanOnSubs }
                val incScanner = scanners.firstOrNull { it is BackendIncScanOnSubs }
                check(fullScanner != null && incScanner != null) {
                    "Expected both types of scanners in the list"
                }
                // The full scan always runs first and the incremental one starts only after it
                // completes, whatever their positions in the list.
                CompletableConcatIterable(
                    listOf(fullScanner, incScanner).map { scanner -> Completable.create(scanner) }
                )
            }
        }
    }

    @Synchronized
    internal fun stopReload() {
        // Disposing triggers the doOnDispose block in reload, which fails the held subject and
        // reports FAILED.
        scanDisposable?.dispose()
    }
}
