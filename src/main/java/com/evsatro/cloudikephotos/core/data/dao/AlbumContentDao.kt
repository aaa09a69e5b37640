/*
 * AlbumContentDao declares the queries on the rows that link photos to albums. These cover
 * inserting and updating links, paging the photos of an album, flagging links as non-existent by
 * id, album or status, and removing links. Every member is abstract, so the SQL behaviour comes
 * entirely from the implementing subclass.
 */
package com.evsatro.cloudikephotos.core.data.dao

import androidx.paging.PagingSource
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.data.internaldto.TimelineItemDto

abstract class AlbumContentDao {
    /**
     * The insert returns a list of Long values, one result per call site to inspect, while
     * updateLinks returns nothing.
     */
    abstract fun insertLinks(list: List<PhotoToAlbumEntity>): List<Long>

    abstract fun updateLinks(list: List<PhotoToAlbumEntity>)

    /**
     * The paging source uses Int keys and yields timeline items for a single album id.
     */
    abstract fun getPhotosOfAlbumPagingSource(
        albumId: String
    ): PagingSource<Int, TimelineItemDto>

    abstract fun getAllAlbumLinksForAlbumByIdAndStatus(
        albumId: String,
        status: String
    ): List<PhotoToAlbumEntity>

    abstract fun markLinksNonExistForNotExistedAlbums()

    abstract fun markLinksNonExistById(id: String)

    /**
     * Both arguments are lists, so one call can cover several albums and several link status codes
     * at once.
     */
    abstract fun markLinksNonExistByAlbumIdsAndStatuses(
        albumsIds: List<String>,
        linkStatusCodes: List<String>
    )

    abstract fun markLinksNonExistForNotExistedAlbumsByStatus(status: String)

    abstract fun deleteLinksForNotExistedAlbums()

    abstract fun deleteLinksByPhotosFromAlbumByIds(
        albumId: String,
        photoIdList: List<String>
    )

    abstract fun deleteLinksByAlbumIds(albumIdList: List<String>)

    abstract fun deleteNonExistingLinks()

    abstract fun deleteNonExistingLinksById(albumId: String)

    abstract fun deleteAllLinks()
}
