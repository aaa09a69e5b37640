/*
 * Stores a batch of backend album metadata in the local photo database as an RxJava Single source,
 * then emits the stored albums as AlbumItem objects. The update mode decides which albums this run
 * replaces. Existing rows in that scope are marked as not existing. The incoming albums, their
 * photos, album-photo links and shared links are then written with isExist = true. Finally,
 * cleanup queries delete what stays marked. All steps run in one throttled transaction, and the
 * result is read back by the incoming album ids.
 */
package com.evsatro.cloudikephotos.features.albums.repositories.database.operations

import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendScanDaoHelper
import com.evsatro.cloudikephotos.core.utils.beautyTime
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem.AlbumType
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem.SmartAlgorithm
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumContentUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMetaDto
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class UpdateAlbumsOnSub(
    albumMetaList: List<AlbumMetaDto>,
    private val albumUpdateMode: AlbumUpdateMode,
    private val contentUpdateMode: AlbumContentUpdateMode,
    private val isUpdateSharedLink: Boolean,
    private val database: PhotoDatabase,
    private val logger: TargetLogger,
) : SingleOnSubscribe<List<AlbumItem>> {
    companion object {
        /**
         * Tag passed with every log message from this class.
         */
        private const val CHIPS = "Update Albums"
    }

    private val albumsDao = database.albumsDao()
    private val albumContentDao = database.albumContentDao()
    private val sharedLinkDao = database.sharedLinkDao()
    private val collaboratorDao = database.collaboratorDao()

    /**
     * Backend album type values this run treats as replaced by the incoming list.
     * OVERWRITE_UPDATED takes them from the incoming albums. JUST_UPDATE leaves the list empty
     * because it marks nothing.
     */
    private val workingAlbumTypes = when (albumUpdateMode) {
        AlbumUpdateMode.OVERWRITE_ALL_BASE -> listOf(
            AlbumType.SIMPLE.backendType,
            AlbumType.SHARED.backendType,
        )
        AlbumUpdateMode.OVERWRITE_ALL_SHARED_WITH_ME -> listOf(
            AlbumType.SHARED.backendType,
            AlbumType.HIDDEN_SHARED.backendType,
        )
        AlbumUpdateMode.OVERWRITE_ALL_SEASONAL -> listOf(
            AlbumType.SMART.backendType,
        )
        AlbumUpdateMode.OVERWRITE_UPDATED -> albumMetaList.map { it.album.type }
        AlbumUpdateMode.JUST_UPDATE -> emptyList()
    }

    /**
     * Keeps only the incoming albums that fall in this run's scope. The entity is built with the
     * default isMyOwn = true, but only its type and smartAlgorithm are read here. For example, in
     * OVERWRITE_ALL_SHARED_WITH_ME a SHARED album with isMyOwn = true is dropped, while a
     * HIDDEN_SHARED one from someone else is kept. JUST_UPDATE keeps every album whatever its
     * type.
     */
    private val workingAlbumMetaList = albumMetaList.filter {
        val dto = it.album.toAlbumEntity()
        val isSeasonal = dto.type == AlbumType.SMART.backendType && dto.smartAlgorithm == SmartAlgorithm.SEASONS.value
        var result = workingAlbumTypes.contains(dto.type)
        val isMyOwn = it.isMyOwn
        result = when (albumUpdateMode) {
            AlbumUpdateMode.OVERWRITE_ALL_BASE -> result && !isSeasonal && isMyOwn
            AlbumUpdateMode.OVERWRITE_ALL_SHARED_WITH_ME -> result && !isMyOwn
            AlbumUpdateMode.OVERWRITE_ALL_SEASONAL -> result && isMyOwn && isSeasonal
            AlbumUpdateMode.OVERWRITE_UPDATED -> result
            AlbumUpdateMode.JUST_UPDATE -> true
        }
        result
    }

    /**
     * Runs last in the transaction, after every write, so rows that the writes set back to
     * existing are not removed. Albums are cleared first, then links, shared links and
     * collaborators, including those whose albums no longer exist.
     */
    private fun deleteNotExistEntities() {
        albumsDao.deleteNonExistingAlbums()
        albumContentDao.deleteNonExistingLinks()
        albumContentDao.deleteLinksForNotExistedAlbums()
        sharedLinkDao.deleteNonExistingSharedLinks()
        sharedLinkDao.deleteSharedLinksForNonExistedAlbums()
        collaboratorDao.deleteNonExistingCollaborators()
        collaboratorDao.deleteCollaboratorsForNotExistedAlbums()
    }

    /**
     * The link queries act on albums already marked as not existing, so this runs after the album
     * marking. The content mode limits marking: FULL marks all links, ONLY_COVERS only cover
     * links, ONLY_CONTENT only content links, and JUST_UPDATE none.
     */
    private fun markAlbumContentLinksAsNotExist() {
        when (contentUpdateMode) {
            AlbumContentUpdateMode.FULL -> {
                // just photos and covers
                albumContentDao.markLinksNonExistForNotExistedAlbums()
            }
            AlbumContentUpdateMode.ONLY_COVERS -> albumContentDao.markLinksNonExistForNotExistedAlbumsByStatus(
                PhotoToAlbumEntity.Status.COVER.value
            )
            AlbumContentUpdateMode.ONLY_CONTENT -> albumContentDao.markLinksNonExistForNotExistedAlbumsByStatus(
                PhotoToAlbumEntity.Status.CONTENT.value
            )
            AlbumContentUpdateMode.JUST_UPDATE -> { }
        }
    }

    private fun markEntitiesAsNotExist() {
        when (albumUpdateMode) {
            // Only my own albums of the working types are marked.
            AlbumUpdateMode.OVERWRITE_ALL_BASE -> {
                albumsDao.markMyOwnAlbumsAsNotExistingByTypes(workingAlbumTypes)
                markAlbumContentLinksAsNotExist()
            }
            // Other smart albums share the SMART type but are not in the incoming list, so only the
            // seasonal ones are marked.
            AlbumUpdateMode.OVERWRITE_ALL_SEASONAL -> {
                albumsDao.markMyOwnAlbumsAsNotExistingByTypesAndSmartAlgorithm(workingAlbumTypes, SmartAlgorithm.SEASONS.value)
                markAlbumContentLinksAsNotExist()
            }
            AlbumUpdateMode.OVERWRITE_ALL_SHARED_WITH_ME -> {
                albumsDao.markNotMyOwnAlbumsAsNotExistingByTypes(workingAlbumTypes)
                markAlbumContentLinksAsNotExist()
            }
            // Marks only the incoming albums by id, so albums missing from the list keep their
            // rows. This is the only mode that also marks shared links.
            AlbumUpdateMode.OVERWRITE_UPDATED -> {
                albumsDao.markAlbumsAsNotExistByIds(workingAlbumMetaList.map { it.album.id })
                markAlbumContentLinksAsNotExist()
                markSharedLinkAsNotExist()
            }
            AlbumUpdateMode.JUST_UPDATE -> { }
        }
    }

    /**
     * Does nothing unless the shared-link flag was set, so existing shared links are otherwise
     * left as they are.
     */
    private fun markSharedLinkAsNotExist() {
        if (isUpdateSharedLink) sharedLinkDao.markSharedLinksNotExistForNotExistedAlbums()
    }

    /**
     * Every link field becomes null when the DTO has no links object. isExist is always true, so a
     * written album counts as present for the cleanup step.
     */
    private fun AlbumDto.toAlbumEntity(isMyOwn: Boolean = true): AlbumEntity {
        return AlbumEntity(
            id = id,
            createdAt = createdAt,
            updatedAt = updatedAt,
            description = description,
            type = type,
            smartAlgorithm = smartAlgorithm,
            photoCount = itemsCount,
            firstPhotoCreatedAt = firstPhotoCreatedAt,
            lastPhotoCreatedAt = lastPhotoCreatedAt,
            sharedHash = sharedHash,
            isSharedForEdit = isSharedForEdit,
            sharedLink = links?.shared?.href,
            selfLink = links?.self?.href,
            shareLink = links?.share?.href,
            setShareLink = links?.setShare?.href,
            itemsLink = links?.items?.href,
            operationLink = links?.operations?.href,
            isExist = true,
            isMyOwn = isMyOwn,
        )
    }

    /**
     * Upsert by insert and fallback. insertAlbums returns one row id per entity in order. A row id
     * of -1 marks an entity that was not inserted, and that entity is passed to updateAlbums. For
     * example, row ids [-1, 12, -1] update the first and third albums. The log reports every
     * album, inserted or updated.
     */
    private fun updateAlbums() {
        val dtoList = workingAlbumMetaList.map { it.album.toAlbumEntity(it.isMyOwn) }
        val updateResult = albumsDao.insertAlbums(dtoList).mapIndexedNotNull { index, rowId ->
            if (rowId == -1L) dtoList[index] else null
        }
        albumsDao.updateAlbums(updateResult)
        logger.logV("Saved ${dtoList.size} albums", CHIPS)
    }

    /**
     * The order is required: mark, then write albums, content and shared links, then delete.
     * Changing it would delete fresh rows or keep stale ones.
     */
    private fun updateAndGet(): List<AlbumItem> {
        return database.runInThrottledTransaction {
            markEntitiesAsNotExist()
            updateAlbums()
            updateContent()
            updateSharedLink()
            deleteNotExistEntities()
            // Null entries from the lookup are dropped, so the result can be shorter than the
            // incoming list.
            albumsDao.getAlbumKitListByIds(workingAlbumMetaList.map { it.album.id }).mapNotNull { it?.toAlbumItem() }
        }
    }

    /**
     * Photos are split by album ownership, so each call gets the flag for its group: true for my
     * own albums, false for shared-with-me albums.
     */
    private fun updateContent() {
        val myOwnMedia = workingAlbumMetaList.filter { it.isMyOwn }.flatMap { it.content.map { it.mediaItem } }
        val sharedWithMeMedia = workingAlbumMetaList.filter { !it.isMyOwn }.flatMap { it.content.map { it.mediaItem } }
        BackendScanDaoHelper.updatePhotosFromBackend(true, myOwnMedia, false, database.timelineDao())
        BackendScanDaoHelper.updatePhotosFromBackend(false, sharedWithMeMedia, false, database.timelineDao())

        // One link per album and photo pair. Its status comes from the content item, so covers and
        // content stay distinguishable for the marking queries.
        val routerList = workingAlbumMetaList.flatMap { albumMetaDto ->
            albumMetaDto.content.map {
                PhotoToAlbumEntity(
                    photoId = it.mediaItem.id,
                    albumId = albumMetaDto.album.id,
                    status = it.status.value,
                    isExist = true,
                )
            }
        }
        // Same insert-then-update pattern as the albums: links whose row id is -1 are updated
        // instead.
        val routerListUpdateResult = albumContentDao.insertLinks(routerList).mapIndexedNotNull { index, rowId ->
            if (rowId == -1L) routerList[index] else null
        }
        albumContentDao.updateLinks(routerListUpdateResult)
        logger.logV("Saved ${myOwnMedia.size + sharedWithMeMedia.size} photos", CHIPS)
    }

    private fun updateSharedLink() {
        // Only albums that carry a shared link produce an entity. This runs in every mode,
        // whatever the shared-link flag.
        val sharedLinkDtoList = workingAlbumMetaList.mapNotNull { it.sharedLink?.toSharedLinkEntity(it.album.id) }
        val updateResult = sharedLinkDao.insertSharedLinks(sharedLinkDtoList).mapIndexedNotNull { index, rowId ->
            if (rowId == -1L) sharedLinkDtoList[index] else null
        }
        sharedLinkDao.updateSharedLinks(updateResult)
        logger.logV("Saved ${sharedLinkDtoList.size} shared links", CHIPS)
    }

    /**
     * Any Throwable from the transaction is sent to onError instead of being thrown. The finally
     * block logs the elapsed wall-clock time on both success and failure.
     */
    override fun subscribe(emitter: SingleEmitter<List<AlbumItem>>) {
        val startElapsedTime = System.currentTimeMillis()
        try {
            logger.logV("Start saving albums in the database. Update mode - ${albumUpdateMode}.", CHIPS)
            emitter.onSuccess(updateAndGet())
        } catch (ex: Throwable) {
            emitter.onError(ex)
        } finally {
            val elapsedTime = System.currentTimeMillis() - startElapsedTime
            logger.logV("Finished of storing albums in the database" +
                    "Elapsed time - ${beautyTime(elapsedTime)} [$elapsedTime millis]", CHIPS)
        }
    }
}
