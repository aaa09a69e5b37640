/*
 * SharedLinkDao declares the queries for album shared links. It offers inserts and updates, reads
 * of all links as a Flow or an RxJava Observable, and lookups by one album id or several. It also
 * flags links as not existing and deletes them.
 */
package com.evsatro.cloudikephotos.core.data.dao

import com.evsatro.cloudikephotos.core.data.entity.SharedLinkEntity
import kotlinx.coroutines.flow.Flow
import io.reactivex.Observable

abstract class SharedLinkDao {
    abstract fun insertSharedLinks(sharedLinks: List<SharedLinkEntity>): List<Long>

    abstract fun updateSharedLinks(sharedLinks: List<SharedLinkEntity>)

    /**
     * The same SharedLinkEntity list is offered twice: as a kotlinx Flow here and as an Observable below.
     */
    abstract fun getSharedLinkEntityListFlow(): Flow<List<SharedLinkEntity>>

    abstract fun getSharedLinkEntityListObservable(): Observable<List<SharedLinkEntity>>

    /**
     * Returns null when the album has no link, whereas the list lookup below just leaves that
     * album out.
     */
    abstract fun getLinkByAlbumId(albumId: String): SharedLinkEntity?

    abstract fun getLinksByAlbumIds(albumIds: List<String>): List<SharedLinkEntity>

    abstract fun deleteAllSharedLinks()

    abstract fun deleteNonExistingSharedLinks()

    /**
     * As in AlbumsDao, an isNotMine flag selects which links get flagged.
     */
    abstract fun markSharedLinksNotExist(isNotMine: Boolean)

    abstract fun markSharedLinksNotExistByAlbumIds(albumIds: List<String>)

    abstract fun markSharedLinksNotExistForNotExistedAlbums()

    /**
     * This deletes by album existence, while deleteNonExistingSharedLinks above works on the
     * links' own flag.
     */
    abstract fun deleteSharedLinksForNonExistedAlbums()

    abstract fun deleteSharedLinkForAlbums(albumIds: List<String>)

}
