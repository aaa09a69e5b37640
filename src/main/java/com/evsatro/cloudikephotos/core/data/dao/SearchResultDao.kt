/*
 * SearchResultDao declares the queries for stored search results. It offers photo and album
 * inserts, month sections and photos in a date range as RxJava Observables, paged albums and
 * photos, and clearing both tables. Its one concrete method marks photos as non-cover in chunks,
 * passing each chunk produced by mapInChunks to the abstract per-chunk update.
 */
package com.evsatro.cloudikephotos.core.data.dao

import androidx.paging.PagingSource
import com.evsatro.cloudikephotos.core.data.entity.SearchResultAlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.SearchResultPhotoEntity
import com.evsatro.cloudikephotos.core.data.internaldto.AlbumKitDto
import com.evsatro.cloudikephotos.core.data.internaldto.MonthSectionDto
import com.evsatro.cloudikephotos.core.data.internaldto.TimelineItemDto
import io.reactivex.Observable
import util.mapInChunks

abstract class SearchResultDao {

    abstract fun insertAlbums(list: List<SearchResultAlbumEntity>)

    /**
     * Only the photo insert returns a list of Long values, while the album insert returns nothing.
     */
    abstract fun insertPhotos(list: List<SearchResultPhotoEntity>): List<Long>

    abstract fun getMonthSectionsAsync(): Observable<List<MonthSectionDto>>

    /**
     * The range is given by two Long values, startDate and endDate, and whether the ends are
     * inclusive is defined by the implementation.
     */
    abstract fun getPhotoItemsInRangeAsync(startDate: Long, endDate: Long):
            Observable<List<TimelineItemDto>>

    abstract fun getAlbumsWithCoversPagingSource(): PagingSource<Int, AlbumKitDto>

    abstract fun getPhotoItemsPagingSource(): PagingSource<Int, TimelineItemDto>

    /**
     * This is the per-chunk worker, and the open wrapper below is the entry point that splits the
     * id list before calling it.
     */
    abstract fun _setPhotosNonCoverByBackendIds(photoBackendIds: List<String>)

    // Updates the photos chunk by chunk
    open fun setPhotosNonCoverByBackendIds(photoBackendIds: List<String>) {
        // The value mapInChunks returns is discarded here, unlike in CollaboratorDao where it is
        // passed on to sumAll.
        photoBackendIds.mapInChunks { list ->
            _setPhotosNonCoverByBackendIds(list)
        }
    }

    abstract fun deleteAllPhotos()

    abstract fun deleteAllAlbums()
}
