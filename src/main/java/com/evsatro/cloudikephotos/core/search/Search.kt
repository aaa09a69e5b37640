/*
 * Runs photo search for one account mode, picked by isFamily. Typed query text goes through
 * QueryChainBuilder and comes back as suggestion containers. A chosen suggestion or container is
 * turned into a search request by SearchReqBuilder. The results are read back from searchResultDao
 * as paged photo and album streams, as photo lists for a time range and as month sections grouped
 * by year. Only one search request subscription is kept at a time: each new search disposes the
 * previous one.
 */
package com.evsatro.cloudikephotos.core.search

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import androidx.paging.rxjava2.observable

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.AlbumSuggestionItem
import com.evsatro.cloudikephotos.core.data.dto.FaceItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.dto.SuggestionContainer
import com.evsatro.cloudikephotos.core.data.dto.SuggestionItem
import com.evsatro.cloudikephotos.core.data.dto.YearSectionInfo
import com.evsatro.cloudikephotos.core.data.internaldto.AlbumKitDto
import com.evsatro.cloudikephotos.core.data.internaldto.MonthSectionDto
import com.evsatro.cloudikephotos.core.data.internaldto.TimelineItemDto
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.timeline.evsatroServiceFor
import com.evsatro.cloudikephotos.core.utils.mappingExecutor
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class Search(private val isFamily: Boolean) {

    /**
     * The tag depends on isFamily through tagSuffix, so log lines from the two account modes carry
     * different tags.
     */
    val TAG = "PhSearch" + tagSuffix(isFamily)

    private val evsatroService: EvsatroService by lazy {
        evsatroServiceFor(
            isFamily
        )
    }

    /**
     * The initializer of monthlySectionsGroupedByYearsObservable below reads db, so this lazy
     * value is resolved while the Search is being constructed.
     */
    private val db: PhotoDatabase by lazy {
        PhotoManager.database(isFamily)
    }

    /**
     * publish().refCount() lets all subscribers share one DAO subscription and one grouping per
     * emission. The subscription starts with the first subscriber and is dropped when the last one
     * leaves.
     */
    val monthlySectionsGroupedByYearsObservable: Observable<List<YearSectionInfo>> =
        db.searchResultDao().getMonthSectionsAsync().map { groupMonthlySectionsByYear(TAG, it) }.publish().refCount()

    private val queryChainBuilder: QueryChainBuilder = QueryChainBuilder()

    /**
     * Holds the subscription of the running search request. Both search methods replace it, and
     * stopReadingSearchResult disposes it.
     */
    private var readSearchResultDisposable: Disposable? = null

    private companion object {

        @Deprecated("")
        val pagingPhotoConfig = PagingConfig(pageSize = 96, prefetchDistance = 24)

        @Deprecated("")
        val pagingAlbumConfig = PagingConfig(pageSize = 24, prefetchDistance = 6)

        internal fun List<TimelineItemDto>.mapItemsToPhotoItems(): List<PhotoItem> =
            this.map {
                it.toPhotoItem()
            }

        /**
         * The per-item conversion runs on mappingExecutor rather than on the thread that collects
         * the page.
         */
        internal fun PagingData<TimelineItemDto>.mapPagingPhotoItems(): PagingData<PhotoItem> =
            this.map(mappingExecutor) { it.toPhotoItem() }

        internal fun PagingData<AlbumKitDto>.mapPagingAlbumItems(): PagingData<AlbumItem> =
            this.map(mappingExecutor) { it.toAlbumItem() }

        // Each year's timestamp is one past the newest month section of that year.
        private fun groupMonthlySectionsByYear(tag: String, monthlySections: List<MonthSectionDto>): List<YearSectionInfo> {
            val startTime = System.currentTimeMillis()
            // groupBy keeps the order in which each headerYear first appears, so years follow the
            // DAO's section order. For example, sections with createdOrigAt 700 and 900 give a
            // year timestamp of 901. Each group holds at least one section, so maxOf always has a
            // value.
            val result = monthlySections.groupBy { it.headerYear }.map {
                val startTimestamp = it.value.maxOf { section -> section.createdOrigAt } + 1L
                YearSectionInfo(startTimestamp, it.value.map { section -> section.toSectionInfo() })
            }
            Logger.main().v(
                tag,
                "Monthly section grouping took ${System.currentTimeMillis() - startTime}",
            )
            return result
        }
    }

    /**
     * PhotoManager.userId(isFamily) and PhotoManager.token are read when this method is called,
     * not when the chain emits.
     */
    fun chainSuggestionsObservable(queryStringObservable: Observable<String>, queryConfig: SuggestionQueryConfig): Observable<SuggestionContainer> {
        return queryChainBuilder.build(
            queryStringObservable,
            PhotoManager.userId(isFamily),
            PhotoManager.token,
            evsatroService,
            queryConfig,
        )
    }

    /**
     * Empties the album and photo results held by searchResultDao.
     */
    internal fun clearData() {
        db.searchResultDao().deleteAllAlbums()
        db.searchResultDao().deleteAllPhotos()
    }

    fun createPagingAlbumsFlow(): Flow<PagingData<AlbumItem>> =
        Pager(pagingAlbumConfig) {
            db.searchResultDao().getAlbumsWithCoversPagingSource()
        }.flow.map { pagingData -> pagingData.mapPagingAlbumItems() }

    fun createPagingAlbumsObservable(): Observable<PagingData<AlbumItem>> =
        Pager(pagingAlbumConfig) {
            db.searchResultDao().getAlbumsWithCoversPagingSource()
        }.observable.map { pagingData -> pagingData.mapPagingAlbumItems() }

    fun createPagingPhotosFlow(): Flow<PagingData<PhotoItem>> =
        Pager(pagingPhotoConfig) {
            db.searchResultDao().getPhotoItemsPagingSource()
        }.flow.map { pagingData -> pagingData.mapPagingPhotoItems() }

    fun createPagingPhotosObservable(): Observable<PagingData<PhotoItem>> =
        Pager(pagingPhotoConfig) {
            db.searchResultDao().getPhotoItemsPagingSource()
        }.observable.map { pagingData -> pagingData.mapPagingPhotoItems() }

    fun findPhotosByFace(faceItem: FaceItem): Single<List<PhotoItem>> {
        Logger.main().v(TAG, "Operation start - getPhotosByFace")
        // The fetch runs on each subscription, on the io scheduler. The log line above is written
        // when the method is called, not on subscription.
        return Single.create(FetchPhotosByFaceIdOnSub(faceItem, isFamily, evsatroService)).subscribeOn(Schedulers.io())
    }

    fun getSectionPhotosObservable(range: LongRange): Observable<List<PhotoItem>> {
        // The range ends may arrive in either order. For example, first=500 and last=100 query 100 to
        // 500.
        return db.searchResultDao().getPhotoItemsInRangeAsync(
            min(range.first, range.last),
            max(range.first, range.last),
        ).map { entities -> entities.mapItemsToPhotoItems() }
    }

    fun searchBySuggestion(suggestionItem: SuggestionItem): Completable {
        Logger.main().v(TAG, "Search by suggestion: $suggestionItem")
        // The request is subscribed here rather than when the caller subscribes. The subject
        // passes the request's completion or error on to the returned Completable.
        val subject = CompletableSubject.create()
        readSearchResultDisposable?.dispose()
        // An album suggestion's id goes in the second id list and any other suggestion's id in the
        // first. A blank id gives a null list.
        readSearchResultDisposable =
            (if (suggestionItem is AlbumSuggestionItem) SearchReqBuilder.buildSearchRequest(
                null,
                suggestionItem.id.asNullableId(),
                isFamily, evsatroService
            )
            else SearchReqBuilder.buildSearchRequest(
                suggestionItem.id.asNullableId(),
                null,
                isFamily, evsatroService
            ))
                .subscribeBy({
                    Logger.main().e(TAG, "Search result read failed", it)
                    subject.onError(it)
                }, {
                    Logger.main().v(TAG, "Search result read completed")
                    subject.onComplete()
                })
        return subject
    }

    fun searchBySuggestions(container: SuggestionContainer): Completable {
        Logger.main().v(TAG, "Search by list of suggestions: $container")
        val subject = CompletableSubject.create()
        readSearchResultDisposable?.dispose()
        // Photo-only suggestion ids go in the first list and album-only ids in the second, the
        // same order searchBySuggestion uses.
        readSearchResultDisposable = SearchReqBuilder.buildSearchRequest(
            container.getPhotoOnlySuggestions().map { it.id },
            container.getAlbumOnlySuggestions().map { it.id },
            isFamily, evsatroService
        )
            .subscribeBy({
                Logger.main().e(TAG, "Search result read failed", it)
                subject.onError(it)
            }, {
                Logger.main().v(TAG, "Search result read completed")
                subject.onComplete()
            })
        return subject
    }

    internal fun stopReadingSearchResult() {
        // Disposing again after the request has ended or been replaced has no further effect. The
        // field keeps the disposed reference until the next search.
        readSearchResultDisposable?.dispose()
    }
}

// One suggestion id as the id list of a search request; a blank id gives no list, so no request.
private fun String.asNullableId(): List<String>? = if (isBlank()) null else listOf(this)
