/*
 * Builds and tracks the sharing operations for one photo space, personal or family as chosen by
 * isFamily: sharing an album or a set of photos, opening a link, fetching, editing and deleting
 * shared links and collaborators. Each factory method passes the same lazily built network and
 * database repositories, one shared operation buffer and a logger tagged with the space's suffix
 * to the matching operation's create function. The buffer is what stopOperations and
 * cancelOperation walk to dispose running work. Read-side methods turn database entity streams
 * into item lists, and clearData empties both tables.
 */
package com.evsatro.cloudikephotos.features.share

import com.evsatro.cloudikecommon.exceptions.share.CollaboratorNotFoundException
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.upload.UploadManager
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLoggerImpl
import com.evsatro.cloudikephotos.core.utils.tagSuffix
import com.evsatro.cloudikephotos.features.albums.Albums
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepository
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepositoryImpl
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepository
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumsNetworkRepositoryImpl
import com.evsatro.cloudikephotos.features.share.data.CollaboratorItem
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.evsatro.cloudikephotos.features.share.operations.OperationDeleteCollaborators
import com.evsatro.cloudikephotos.features.share.operations.OperationDeleteSharedLinks
import com.evsatro.cloudikephotos.features.share.operations.OperationEditCollaborator
import com.evsatro.cloudikephotos.features.share.operations.OperationEditSharedLink
import com.evsatro.cloudikephotos.features.share.operations.OperationFetchCollaborators
import com.evsatro.cloudikephotos.features.share.operations.OperationFetchSharedLink
import com.evsatro.cloudikephotos.features.share.operations.OperationOpenSharedLink
import com.evsatro.cloudikephotos.features.share.operations.OperationShareAlbum
import com.evsatro.cloudikephotos.features.share.operations.OperationSharePhotos
import com.evsatro.cloudikephotos.features.share.operations.create
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepositoryImpl
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepositoryImpl
import io.reactivex.schedulers.Schedulers


import java.util.Collections

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import io.reactivex.Observable
import io.reactivex.Single

/**
 * The upload manager is used only when cancelling, to undo forced uploads that photo-sharing
 * operations hold.
 */
class SharedLinksImpl(private val isFamily: Boolean, private val uploadManager: UploadManager) :
    SharedLinks, Feature {

    /**
     * Appended to every logger tag below, so each tag names both the operation and the space.
     */
    private val tagSuffix = tagSuffix(isFamily)

    /**
     * One database instance backs both the share and the albums database repositories, so they
     * read and write the same store for this space.
     */
    private val database = PhotoManager.database(isFamily)

    /**
     * Built on first use rather than at construction, like the other lazy members.
     */
    private val networkRepository: ShareNetworkRepository by lazy { ShareNetworkRepositoryImpl(isFamily) }
    private val databaseRepository: ShareDatabaseRepository by lazy { ShareDatabaseRepositoryImpl(database) }

    /**
     * The same map instance is handed to every operation's create call, keyed by operation id; the
     * LinkedHashMap keeps insertion order, and the wrapper synchronizes single calls such as get
     * and remove.
     */
    private val operationBuffer = Collections.synchronizedMap(
        LinkedHashMap<String, Feature.Operation>()
    )

    /**
     * Resolved on first use; only the photo-sharing path needs it.
     */
    private val albumsFeature: Albums by lazy {
        if (isFamily) PhotoManager.familyAlbums
        else PhotoManager.albums
    }

    /**
     * Only openSharedLink uses the albums repositories, passing them to the open operation.
     */
    private val albumsNetworkRepository: AlbumsNetworkRepository by lazy { AlbumsNetworkRepositoryImpl(isFamily) }
    private val albumsDatabaseRepository: AlbumsDatabaseRepository by lazy { AlbumsDatabaseRepositoryImpl(database) }


    /**
     * Shares a whole album by id with the given configuration.
     */
    override fun createSharedLink(albumId: String, configuration: SharedLinkItem.Configuration) = OperationShareAlbum.create(
        albumId,
        configuration,
        networkRepository,
        databaseRepository,
        operationBuffer,
        logger = TargetLoggerImpl("ShareAlbum$tagSuffix")
    )

    /**
     * Unlike the album variant, it also gets the albums feature along with the photo list.
     */
    override fun createSharedLink(photos: List<PhotoItem>, configuration: SharedLinkItem.Configuration) = OperationSharePhotos.create(
        photos,
        configuration,
        albumsFeature,
        networkRepository,
        databaseRepository,
        operationBuffer,
        logger = TargetLoggerImpl("SharePhotos$tagSuffix")
    )

    override fun openSharedLink(sharedLink: String, shareName: String?): OperationOpenSharedLink {
        // The token is the last path segment of the link
        val token = sharedLink.substringAfterLast('/', sharedLink)
        // The check runs after extraction: a blank link throws here before any operation exists,
        // while a link without a slash passes and becomes the token whole, e.g. "a/b/xyz" gives
        // "xyz" and "xyz" also gives "xyz".
        if (sharedLink.isBlank()) {
            throw IllegalArgumentException("Invalid shared link format! Inputted shared link - '$sharedLink'")
        }

        // The open operation gets the albums repositories but not the share database repository.
        return OperationOpenSharedLink.create(
            token,
            shareName,
            networkRepository,
            albumsNetworkRepository,
            albumsDatabaseRepository,
            operationBuffer,
            logger = TargetLoggerImpl("OpenSharedLink$tagSuffix")
        )
    }

    /**
     * Loads the shared link of one album through both repositories.
     */
    override fun fetchSharedLink(albumId: String) = OperationFetchSharedLink.create(
        albumId,
        networkRepository,
        databaseRepository,
        operationBuffer,
        logger = TargetLoggerImpl("FetchSharedLink$tagSuffix")
    )

    /**
     * Loads the collaborators of one album through both repositories.
     */
    override fun fetchCollaborators(albumId: String) = OperationFetchCollaborators.create(
        albumId,
        networkRepository,
        databaseRepository,
        operationBuffer,
        logger = TargetLoggerImpl("FetchCollaborators$tagSuffix")
    )

    /**
     * One operation covers the whole list of album ids.
     */
    override fun deleteSharedLinks(albumIds: List<String>) = OperationDeleteSharedLinks.create(
        albumIds,
        networkRepository,
        databaseRepository,
        operationBuffer,
        logger = TargetLoggerImpl("DeleteSharedLinks$tagSuffix")
    )

    /**
     * One operation covers the whole list of collaborator ids.
     */
    override fun deleteCollaborators(collaboratorIdList: List<String>) = OperationDeleteCollaborators.create(
        collaboratorIdList,
        networkRepository,
        databaseRepository,
        operationBuffer,
        logger = TargetLoggerImpl("DeleteCollabs$tagSuffix")
    )

    /**
     * The logger's second argument is the album id's hashCode as a decimal string, so edits of the
     * same album carry the same value.
     */
    override fun editSharedLink(albumId: String, configuration: SharedLinkItem.Configuration) = OperationEditSharedLink.create(
        albumId,
        configuration,
        networkRepository,
        databaseRepository,
        operationBuffer,
        logger = TargetLoggerImpl("EditSharedLink$tagSuffix", albumId.hashCode().toString())
    )

    /**
     * As with editSharedLink, the collaborator id's hashCode string is the logger's second
     * argument.
     */
    override fun editCollaborator(collaboratorId: String, permission: SharedLinkItem.Permission) = OperationEditCollaborator.create(
        collaboratorId,
        permission,
        networkRepository,
        databaseRepository,
        operationBuffer,
        logger = TargetLoggerImpl("EditCollaborator$tagSuffix", collaboratorId.hashCode().toString())
    )

    /**
     * Each emitted entity list is converted element by element, so an empty list emits an empty
     * item list.
     */
    override fun createSharedLinkItemListFlow(): Flow<List<SharedLinkItem>> =
        databaseRepository.createSharedLinkEntityListFlow().map { list -> list.map { it.toSharedLinkItem() } }

    // Maps every emitted entity list to a list of items
    override fun createSharedLinkItemListObservable(): Observable<List<SharedLinkItem>> =
        databaseRepository.createSharedLinkEntityListObservable().map { list -> list.map { it.toSharedLinkItem() } }

    /**
     * Only collaborators of the given album come from the repository stream.
     */
    override fun createCollaboratorListFlow(albumId: String): Flow<List<SharedLinkItem.Collaborator>> =
        databaseRepository.createCollaboratorEntityListFlow(albumId).map { list -> list.map { it.toCollaborator() } }

    // Maps every emitted entity list to a list of collaborators
    override fun createCollaboratorListObservable(albumId: String): Observable<List<SharedLinkItem.Collaborator>> =
        databaseRepository.createCollaboratorEntityListObservable(albumId).map { list -> list.map { it.toCollaborator() } }

    /**
     * The lookup runs on the IO scheduler when subscribed; a found entity succeeds once, and a
     * null result, or a null conversion, fails with CollaboratorNotFoundException.
     */
    override fun getCollaborator(id: String): Single<CollaboratorItem> =
        Single.create { emitter ->
            databaseRepository.getCollaboratorById(id)?.toCollaboratorItem()?.run { emitter.onSuccess(this) }
                ?: emitter.onError(CollaboratorNotFoundException("Collaborator with id - '$id' was not found in the database"))
        }.subscribeOn(Schedulers.io())

    /**
     * Collaborators are deleted before shared links; running operations are left untouched.
     */
    override fun clearData() {
        databaseRepository.deleteAllCollaborators()
        databaseRepository.deleteAllSharedLink()
    }

    /**
     * Every buffered operation is disposed, and photo-sharing ones also have their forced uploads
     * cancelled with the same photo list.
     */
    override fun stopOperations() {
        // A copy is walked: a disposed operation removes itself from the buffer.
        operationBuffer.toMap().forEach {
            val operation = it.value
            operation.disposable.dispose()
            if (operation is OperationSharePhotos) uploadManager.cancelForceUploadItems(operation.photos)
        }
        // Clearing afterwards drops any entry still in the map, so the buffer is empty when this
        // returns.
        operationBuffer.clear()
    }

    /**
     * An unknown id disposes nothing and the removal below is a no-op.
     */
    override fun cancelOperation(operationId: String) {
        operationBuffer[operationId]?.run {
            disposable.dispose()
            if (this is OperationSharePhotos) uploadManager.cancelForceUploadItems(this.photos)
        }
        // The entry is removed whether or not it was found or disposed.
        operationBuffer.remove(operationId)
    }
}
