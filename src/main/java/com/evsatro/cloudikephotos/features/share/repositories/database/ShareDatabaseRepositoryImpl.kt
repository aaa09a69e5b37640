/*
 * Reads and writes shared-link, collaborator and album rows through the DAOs of one PhotoDatabase,
 * offering Flow and RxJava Observable streams as well as direct calls. Collaborator and
 * shared-link writes follow one pattern: insert the batch, then pass each entity whose insert
 * returned -1 to the DAO's update call, all inside runInThrottledTransaction. The force-aware
 * updateSharedLinks is the bulk sync path. It writes links, optionally marks the albums'
 * collaborators, writes the incoming collaborators, then optionally deletes the non-existing ones.
 * Several steps run in one transaction block.
 */
package com.evsatro.cloudikephotos.features.share.repositories.database

import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.CollaboratorEntity
import com.evsatro.cloudikephotos.core.data.entity.SharedLinkEntity
import com.evsatro.cloudikephotos.core.rest.dto.CollaboratorDto
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.share.data.CollaboratorItem
import com.evsatro.cloudikephotos.features.share.repositories.database.data.SharedLinkMetaDto
import kotlinx.coroutines.flow.Flow
import io.reactivex.Observable

class ShareDatabaseRepositoryImpl(
    val database: PhotoDatabase,
) : ShareDatabaseRepository {

    companion object {
        /**
         * Log tag passed to the TargetLogger in the force-aware updateSharedLinks.
         */
        private const val TAG = "Database"
    }

    //region CollaboratorDao

    override fun createCollaboratorEntityListFlow(sharedLinkId: String): Flow<List<CollaboratorEntity>> {
        return database.collaboratorDao().getCollaboratorEntityListFlow(sharedLinkId)
    }

    override fun createCollaboratorEntityListObservable(sharedLinkId: String): Observable<List<CollaboratorEntity>> {
        return database.collaboratorDao().getCollaboratorEntityListObservable(sharedLinkId)
    }

    override fun deleteCollaboratorsByIds(collaboratorsIds: List<String>) {
        database.collaboratorDao().deleteCollaboratorsByIdList(collaboratorsIds)
    }

    override fun deleteAllCollaborators() {
        database.collaboratorDao().deleteAllCollaborators()
    }

    /**
     * Converts the DTO to an entity tied to albumId and inserts it, or updates it if the row
     * exists. It then returns the stored row as a CollaboratorItem, or null when the lookup by the
     * DTO's id finds nothing.
     */
    override fun updateCollaboratorAndGet(albumId: String, collaboratorDto: CollaboratorDto): CollaboratorItem? {
        with(database.collaboratorDao()) {
            val collaboratorList = listOf<CollaboratorEntity>(collaboratorDto.toCollaboratorEntity(albumId = albumId))
            return database.runInThrottledTransaction {
                // Rows that already exist (insert returned -1) are updated instead
                updateCollaborators(insertCollaborators(collaboratorList).mapIndexedNotNull { i, ins ->
                    if (ins == -1L) collaboratorList[i] else null
                })
                // The read-back happens in the same block as the write, so the returned item
                // reflects the row after this write.
                getCollaboratorById(collaboratorDto.id)
            }?.toCollaboratorItem()
        }
    }

    override fun getCollaboratorEntityList(albumId: String): List<CollaboratorEntity> {
        return database.collaboratorDao().getCollaboratorEntityList(albumId)
    }

    override fun getCollaboratorById(collaboratorId: String): CollaboratorEntity? {
        return database.collaboratorDao().getCollaboratorById(collaboratorId)
    }

    override fun getCollaboratorsByIds(collaboratorIds: List<String>): List<CollaboratorEntity> {
        return database.collaboratorDao().getCollaboratorsByIds(collaboratorIds)
    }

    /**
     * Also called from the force-aware updateSharedLinks inside its transaction block, so
     * runInThrottledTransaction is entered again from within an outer block there.
     */
    override fun updateCollaborators(collaboratorEntities: List<CollaboratorEntity>) {
        with(database.collaboratorDao()) {
            database.runInThrottledTransaction {
                // Rows that already exist (insert returned -1) are updated instead
                updateCollaborators(insertCollaborators(collaboratorEntities).mapIndexedNotNull { i, ins ->
                    if (ins == -1L) collaboratorEntities[i] else null
                })
            }
        }
    }
    //endregion

    //region SharedLinkDao

    override fun createSharedLinkEntityListFlow(): Flow<List<SharedLinkEntity>> {
        return database.sharedLinkDao().getSharedLinkEntityListFlow()
    }

    override fun createSharedLinkEntityListObservable(): Observable<List<SharedLinkEntity>> {
        return database.sharedLinkDao().getSharedLinkEntityListObservable()
    }

    override fun deleteAllSharedLink() {
        database.sharedLinkDao().deleteAllSharedLinks()
    }

    /**
     * Collaborators of the given albums are removed before their shared links, both in one
     * transaction block.
     */
    override fun deleteSharedLinksByAlbumIds(albumIds: List<String>) {
        val sharedLinkDao = database.sharedLinkDao()
        val collaboratorDao = database.collaboratorDao()
        database.runInThrottledTransaction {
            collaboratorDao.deleteCollaboratorsForAlbums(albumIds)
            sharedLinkDao.deleteSharedLinkForAlbums(albumIds)
        }
    }

    override fun getSharedLinkByAlbumId(albumId: String): SharedLinkEntity? {
        return database.sharedLinkDao().getLinkByAlbumId(albumId)
    }

    override fun getSharedLinksByAlbumIds(albumIds: List<String>): List<SharedLinkEntity> {
        return database.sharedLinkDao().getLinksByAlbumIds(albumIds)
    }

    /**
     * Resolves to the private list overload below, so a single link gets the same
     * insert-then-update handling as a batch.
     */
    override fun updateSharedLink(sharedLinkEntity: SharedLinkEntity) {
        updateSharedLinks(listOf(sharedLinkEntity))
    }

    override fun updateSharedLinks(
        force: Boolean,
        sharedLinkMetaList: List<SharedLinkMetaDto>,
        logger: TargetLogger,
    ) {
        with(database.collaboratorDao()) {
            // distinctBy keeps only the first meta per album: with two entries for album "a", the
            // second's link and collaborators are ignored in all three lists.
            val albumIds = sharedLinkMetaList.distinctBy { it.albumId }.map { it.albumId }
            val linkEntities = sharedLinkMetaList.distinctBy { it.albumId }.mapNotNull {
                // A meta with a null sharedLink still adds its album id and collaborators, but no
                // link entity.
                it.sharedLink?.toSharedLinkEntity(it.albumId)
            }
            val collaboratorEntities = sharedLinkMetaList.distinctBy { it.albumId }.map { meta ->
                meta.collaborators.map { it.toCollaboratorEntity(meta.albumId) }
            }.flatten()
            logger.logV("Update shared links. Force mode is $force.", ShareDatabaseRepositoryImpl.TAG)
            database.runInThrottledTransaction {
                updateSharedLinks(linkEntities)
                // Only collaborators of the incoming albums are marked. Marking comes before the
                // collaborator write and deletion after it, so the write in between can affect
                // which rows remain.
                if (force) markCollaboratorsNonExistByAlbumsIds(albumIds)
                // Qualified so the call reaches the repository's insert-then-update method rather
                // than the DAO's same-named plain update in scope from with.
                this@ShareDatabaseRepositoryImpl.updateCollaborators(collaboratorEntities)
                if (force) deleteNonExistingCollaborators()
            }
        }
    }

    /**
     * Upserts a batch. For example, if insert returns [5, -1], only the second entity is passed to
     * updateSharedLinks.
     */
    private fun updateSharedLinks(sharedLinkEntities: List<SharedLinkEntity>) {
        with(database.sharedLinkDao()) {
            database.runInThrottledTransaction {
                // Rows that already exist (insert returned -1) are updated instead
                updateSharedLinks(insertSharedLinks(sharedLinkEntities).mapIndexedNotNull { i, ins ->
                    if (ins == -1L) sharedLinkEntities[i] else null
                })
            }
        }
    }
    //endregion

    override fun getAlbumById(albumId: String): AlbumEntity? {
        // Reads the album row by id from the albums DAO.
        return database.albumsDao().getAlbumById(albumId)
    }
}
