/*
 * Serves the trashed part of the photo timeline from the local database: trashed items within a
 * date range, paged lists of all trashed items, and month sections grouped by year, plus
 * single-item lookup. Backend reloads go through the scanner passed in, and that same scanner is
 * handed to the operations object. Content links for a trashed photo come from the REST service on
 * the io scheduler, with retry. The year-grouped stream is one shared instance, so every
 * subscriber reuses the same database query.
 */
package com.evsatro.cloudikephotos.core.timeline

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import androidx.paging.rxjava2.observable
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItemContent
import com.evsatro.cloudikephotos.core.data.dto.YearSectionInfo
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.dto.toPhotoItemContent
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendScanInternal
import com.evsatro.cloudikephotos.core.utils.mappingExecutor
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import okhttp3.logging.HttpLoggingInterceptor
import kotlin.math.max
import kotlin.math.min

class TimelineTrash(
    private val isFamily: Boolean,
    private val backendScanner: BackendScanInternal,
) {
    internal val TAG = "PhTimelineTrash${tagSuffix(isFamily)}"

    /**
     * Built on first access, so constructing this object does not touch PhotoManager's Retrofit or
     * OkHttp builders.
     */
    internal val evsatroService: EvsatroService by lazy { evsatroServiceFor(isFamily) }

    private val db by lazy { PhotoManager.database(isFamily) }

    val operations = TimelineTrashOperations(isFamily, backendScanner)

    // Groups trashed month sections by year; each year is stamped one past its newest month
    private val monthlySectionsGroupedByYearsObservable: Observable<List<YearSectionInfo>> =
        db.timelineDao().getTrashMonthSectionsAsync().map { monthlySections ->
            val startTime = System.currentTimeMillis()

            val result = monthlySections
                .groupBy { it.headerYear }
                .entries
                .map { e ->
                    val maxDate = e.value.maxOf { it.createdOrigAt }
                    // With months whose createdOrigAt values are 700 and 1000, the year gets 1001.
                    // groupBy never yields an empty group, so maxOf cannot throw here.
                    YearSectionInfo(
                        maxDate + 1,
                        e.value.map { it.toSectionInfo() }
                    )
                }

            Logger.main().v(
                TAG,
                "Monthly section grouping took ${System.currentTimeMillis() - startTime}"
            )
            // The publish().refCount() below keeps one upstream subscription while any subscriber
            // is attached. After the last one disposes, the next subscriber starts the query
            // again.
            result
        }.publish().refCount()

    /**
     * min/max lets the range ends come in either order: first=500, last=100 still queries 100..500.
     */
    fun getSectionPhotosObservable(range: LongRange): Observable<List<PhotoItem>> =
        db.timelineDao().getAllTrashedItemsInRangeAsync(
            min(range.first, range.last), max(range.first, range.last)
        ).map { entities -> entities.map { it.toPhotoItem() } }


    /**
     * Each call returns the same shared observable instead of building a new query.
     */
    fun getMonthlySectionsGroupedByYearsObservable() = monthlySectionsGroupedByYearsObservable

    // region Paged observables
    fun createPagingObservable(): Observable<PagingData<PhotoItem>> =
        Pager(pagingConfig) { db.timelineDao().getAllTrashedItemsPagingSource() }.observable
            .map { pagingData -> pagingData.map(mappingExecutor) { it.toPhotoItem() } }

    /**
     * A coroutine counterpart of createPagingObservable. Each call builds its own Pager, so every
     * collector keeps separate paging state.
     */
    fun createPagingFlow(): Flow<PagingData<PhotoItem>> {
        return Pager(pagingConfig) {
            db.timelineDao().getAllTrashedItemsPagingSource()
        }.flow.map { result ->
            result.map(mappingExecutor) { it.toPhotoItem() }
        }
    }
    // endregion Paged observables


    fun getPhotoItemById(autoId: Long): Maybe<PhotoItem> {
        val source = PhotoManager.database(isFamily).timelineDao().getTimelineItemByAutoId(autoId)
        // The lookup runs on the io scheduler. When no row matches, the Maybe completes empty and
        // the mapping is skipped.
        return source.subscribeOn(Schedulers.io()).map { it.toPhotoItem() }
    }

    /**
     * reloadBackend and stopReloadTrash hold the same instance lock, so their calls into the
     * scanner never overlap.
     */
    @Synchronized
    fun reloadBackend(silentMode: Boolean): Completable {
        return backendScanner.reload(silentMode)
    }

    @Synchronized
    internal fun stopReloadTrash() {
        backendScanner.stopReload()
    }

    fun getPhotoContent(photoItem: PhotoItem): Single<PhotoItemContent> {
        Logger.main().v(TAG, "Getting stream link for $photoItem")

        // An item with no backendId fails the returned Single instead of throwing to the caller.
        photoItem.backendId ?: return Single.error(
            IllegalArgumentException("Photo was not uploaded to backend: $photoItem")
        )

        // The token and user id are read each time the method is called, so a changed login
        // applies to later requests.
        return evsatroService.getTrashedPhotoItemContent(
            PhotoManager.token,
            PhotoManager.userId(isFamily),
            photoItem.backendId
        ).subscribeOn(Schedulers.io()).withRetry()
            .map { it.toPhotoItemContent() }
    }

    companion object {

        /**
         * Both pagers share this config: pages of 96 items, with the next load starting once the
         * reader comes within 24 items of the loaded end.
         */
        private val pagingConfig = PagingConfig(pageSize = 96, prefetchDistance = 24)
    }
}

/**
 * The photos REST service on PhotoManager's client, with request and response bodies logged at
 * verbose level. isFamily only picks the log tag; each call names its user.
 */
internal fun evsatroServiceFor(isFamily: Boolean): EvsatroService =
    PhotoManager.retrofitBuilder
        .client(
            PhotoManager.httpClientBuilder
                .addInterceptor(
                    HttpLoggingInterceptor { Logger.main().v("PhRest${tagSuffix(isFamily)}", it) }
                        .setLevel(HttpLoggingInterceptor.Level.BODY)
                )
                .build()
        )
        .build()
        .create(EvsatroService::class.java)
