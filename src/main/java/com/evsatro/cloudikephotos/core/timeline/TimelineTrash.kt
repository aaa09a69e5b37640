package com.evsatro.cloudikephotos.core.timeline

import androidx.paging.f_2
import androidx.paging.i_2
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
import ee.c_2
import fe.l_2
import i1.y
import i1.z_2
import io.reactivex.internal.operators.maybe.MaybeSubscribeOn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import nf.h_2
import rb.b_2
import sd.k_2
import sd.o_2
import sd.t_2
import sd.u_2
import kotlin.math.max
import kotlin.math.min

class TimelineTrash(
    private val isFamily: Boolean,
    private val backendScanner: BackendScanInternal,
) {
    internal val TAG = "PhTimelineTrash${tagSuffix(isFamily)}"

    /**
     * Built on first use, so creating the class makes no service.
     */
    internal val evsatroService: EvsatroService by lazy { evsatroServiceFor(isFamily) }

    private val db by lazy { PhotoManager.database(isFamily) }

    private val operations = TimelineTrashOperations(isFamily, backendScanner)

    // Groups trashed month sections by year; each year is stamped one past its newest month
    private val monthlySectionsGroupedByYearsObservable: o_2<List<YearSectionInfo>> =
        l_2(db.timelineDao().getTrashMonthSectionsAsync()) { monthlySections ->
            val startTime = System.currentTimeMillis()

            // groupBy keeps first-seen order, so years follow the order the DAO returns month
            // sections in.
            val result = monthlySections
                .groupBy { it.headerYear }
                .entries
                .map { e ->
                    val maxDate = e.value.maxOf { it.createdOrigAt }
                    // Strictly newer than every item in that year. A newest month at 1000 gives
                    // 1001.
                    YearSectionInfo(
                        maxDate + 1,
                        e.value.map { it.toSectionInfo() }
                    )
                }

            Logger.main().v(
                TAG,
                "Monthly section grouping took ${System.currentTimeMillis() - startTime}"
            )
            result
        }.k().t()

    /**
     * min/max lets the range ends come in either order: b=500, r=100 still queries 100..500.
     */
    fun getSectionPhotosObservable(range: h_2): o_2<List<PhotoItem>> =
        l_2(
            db.timelineDao().getAllTrashedItemsInRangeAsync(
                min(range.b, range.r), max(range.b, range.r)
            )
        ) { entities -> entities.map { it.toPhotoItem() } }


    fun getMonthlySectionsGroupedByYearsObservable() = monthlySectionsGroupedByYearsObservable

    // region Paged observables
    fun createPagingObservable(): o_2<z_2<PhotoItem>> =
        l_2(
            b_2.U(f_2(pagingConfig) { db.timelineDao().getAllTrashedItemsPagingSource() })
        ) { pagingData -> i_2.b(pagingData, mappingExecutor) { it.toPhotoItem() } }

    /**
     * Each call builds a new pager over a fresh paging source.
     */
    fun createPagingFlow(): Flow<z_2<PhotoItem>> {
        return f_2(pagingConfig) {
            db.timelineDao().getAllTrashedItemsPagingSource()
        }.a.map { result ->
            i_2.b(result, mappingExecutor) { it.toPhotoItem() }
        }
    }
    // endregion Paged observables


    fun getOperations() = operations

    fun getPhotoItemById(autoId: Long): k_2<PhotoItem> {
        val source = PhotoManager.database(isFamily).timelineDao().getTimelineItemByAutoId(autoId)
        // A null scheduler throws here, when the call is made, not inside the returned Maybe.
        val scheduler: t_2 = pe.a_2.c ?: throw NullPointerException("scheduler is null")
        return c_2(MaybeSubscribeOn(source, scheduler)) { it.toPhotoItem() }
    }

    /**
     * Shares this instance's lock with stopReloadTrash, so starting and stopping a reload never
     * overlap.
     */
    @Synchronized
    fun reloadBackend(silentMode: Boolean): sd.a_2 {
        return backendScanner.reload(silentMode)
    }

    @Synchronized
    internal fun stopReloadTrash() {
        backendScanner.stopReload()
    }

    fun getPhotoContent(photoItem: PhotoItem): u_2<PhotoItemContent> {
        Logger.main().v(TAG, "Getting stream link for $photoItem")

        // A missing backendId fails the returned Single without calling the service.
        photoItem.backendId ?: return u_2.g(
            IllegalArgumentException("Photo was not uploaded to backend: $photoItem")
        )

        return io.reactivex.internal.operators.single.a_2(
            evsatroService.getTrashedPhotoItemContent(
                PhotoManager.token,
                PhotoManager.userId(isFamily),
                photoItem.backendId
            ).m(pe.a_2.c).withRetry()
        ) { it.toPhotoItemContent() }
    }

    companion object {

        /**
         * Shared by both paging paths, so the observable and the Flow page the same way.
         */
        private val pagingConfig = y()
    }
}
