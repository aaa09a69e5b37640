package com.evsatro.cloudikephotos.core.data.dao

import androidx.paging.PagingSource
import cf.k_2
import com.evsatro.cloudikephotos.core.data.entity.SearchResultAlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.SearchResultPhotoEntity
import com.evsatro.cloudikephotos.core.data.internaldto.AlbumKitDto
import com.evsatro.cloudikephotos.core.data.internaldto.MonthSectionDto
import com.evsatro.cloudikephotos.core.data.internaldto.TimelineItemDto
import sd.o_2

abstract class SearchResultDao {

    abstract fun insertAlbums(list: List<SearchResultAlbumEntity>)

    abstract fun insertPhotos(list: List<SearchResultPhotoEntity>): List<Long>

    abstract fun getMonthSectionsAsync(): o_2<List<MonthSectionDto>>

    abstract fun getPhotoItemsInRangeAsync(startDate: Long, endDate: Long):
            o_2<List<TimelineItemDto>>

    abstract fun getAlbumsWithCoversPagingSource(): PagingSource<Int, AlbumKitDto>

    abstract fun getPhotoItemsPagingSource(): PagingSource<Int, TimelineItemDto>

    /**
     * Receives one chunk per call from setPhotosNonCoverByBackendIds.
     */
    abstract fun _setPhotosNonCoverByBackendIds(photoBackendIds: List<String>)

    // Updates the photos chunk by chunk
    open fun setPhotosNonCoverByBackendIds(photoBackendIds: List<String>) {
        // The value k_2.D0 returns is discarded here, unlike in CollaboratorDao where it is passed
        // on to k_2.W0.
        k_2.D0(photoBackendIds) { list ->
            _setPhotosNonCoverByBackendIds(list)
        }
    }

    abstract fun deleteAllPhotos()

    abstract fun deleteAllAlbums()
}
