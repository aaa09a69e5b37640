/*
 * Declares the storage contract for album sharing data: albums, their collaborators and their
 * shared links, looked up by album id or record id. Single-record reads return nullable entities,
 * while list reads take album ids or record ids. Collaborator and shared-link lists are also
 * offered as coroutine Flows and RxJava Observables.
 */
package com.evsatro.cloudikephotos.features.share.repositories.database

import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.CollaboratorEntity
import com.evsatro.cloudikephotos.core.data.entity.SharedLinkEntity
import com.evsatro.cloudikephotos.core.rest.dto.CollaboratorDto
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.share.data.CollaboratorItem
import com.evsatro.cloudikephotos.features.share.repositories.database.data.SharedLinkMetaDto

import io.reactivex.Observable

import kotlinx.coroutines.flow.Flow

interface ShareDatabaseRepository {
    /**
     * A null result is possible, so callers must handle an album id with no stored album.
     */
    fun getAlbumById(albumId: String): AlbumEntity?

    fun getCollaboratorEntityList(albumId: String): List<CollaboratorEntity>

    fun getCollaboratorById(id: String): CollaboratorEntity?

    fun createCollaboratorEntityListFlow(albumId: String): Flow<List<CollaboratorEntity>>

    /**
     * Same album filter and element type as the Flow variant, for RxJava callers.
     */
    fun createCollaboratorEntityListObservable(albumId: String): Observable<List<CollaboratorEntity>>

    fun getSharedLinkByAlbumId(albumId: String): SharedLinkEntity?

    fun getCollaboratorsByIds(ids: List<String>): List<CollaboratorEntity>

    fun getSharedLinksByAlbumIds(albumIds: List<String>): List<SharedLinkEntity>

    fun createSharedLinkEntityListFlow(): Flow<List<SharedLinkEntity>>

    fun createSharedLinkEntityListObservable(): Observable<List<SharedLinkEntity>>

    fun deleteCollaboratorsByIds(ids: List<String>)

    fun deleteSharedLinksByAlbumIds(albumIds: List<String>)

    fun updateCollaborators(collaborators: List<CollaboratorEntity>)

    /**
     * Returns a CollaboratorItem, not an entity, and may return null.
     */
    fun updateCollaboratorAndGet(id: String, dto: CollaboratorDto): CollaboratorItem?

    fun updateSharedLink(sharedLink: SharedLinkEntity)

    /**
     * The share operation calls this with replace = false and a single entry holding the album's
     * link and the collaborators that were added.
     */
    fun updateSharedLinks(
        replace: Boolean,
        sharedLinks: List<SharedLinkMetaDto>,
        logger: TargetLogger
    )

    /**
     * Takes no album filter, unlike deleteSharedLinksByAlbumIds.
     */
    fun deleteAllSharedLink()

    fun deleteAllCollaborators()
}
