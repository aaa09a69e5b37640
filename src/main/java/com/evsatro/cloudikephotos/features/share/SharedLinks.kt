/*
 * Declares the contract for shared links and their collaborators: listing, fetching, creating,
 * editing, deleting and opening links, and reading, editing or removing collaborators. Fetch and
 * change calls return operation objects. Lists come both as coroutine Flows and as RxJava
 * Observables.
 */
package com.evsatro.cloudikephotos.features.share

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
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

import kotlinx.coroutines.flow.Flow

import io.reactivex.Observable
import io.reactivex.Single

interface SharedLinks {

    /**
     * Both list accessors give the same item type, one for coroutine collectors and one for RxJava
     * subscribers.
     */
    fun createSharedLinkItemListFlow(): Flow<List<SharedLinkItem>>
    fun createSharedLinkItemListObservable(): Observable<List<SharedLinkItem>>

    fun fetchSharedLink(linkId: String): OperationFetchSharedLink

    /**
     * Shares a set of photos. If no configuration is passed, a default-constructed Configuration
     * is used.
     */
    fun createSharedLink(
        photos: List<PhotoItem>,
        configuration: SharedLinkItem.Configuration = SharedLinkItem.Configuration()
    ): OperationSharePhotos

    /**
     * This overload takes an album id instead of photos and returns a different operation type
     * from the photo overload.
     */
    fun createSharedLink(
        albumId: String,
        configuration: SharedLinkItem.Configuration = SharedLinkItem.Configuration()
    ): OperationShareAlbum

    fun editSharedLink(linkId: String, configuration: SharedLinkItem.Configuration): OperationEditSharedLink

    fun deleteSharedLinks(ids: List<String>): OperationDeleteSharedLinks

    /**
     * The password defaults to null, so callers may leave it out.
     */
    fun openSharedLink(linkId: String, password: String? = null): OperationOpenSharedLink

    fun createCollaboratorListFlow(linkId: String): Flow<List<SharedLinkItem.Collaborator>>
    fun createCollaboratorListObservable(linkId: String): Observable<List<SharedLinkItem.Collaborator>>

    fun fetchCollaborators(linkId: String): OperationFetchCollaborators

    /**
     * Unlike the calls around it, this returns a Single holding one collaborator item, not an
     * operation object.
     */
    fun getCollaborator(collaboratorId: String): Single<CollaboratorItem>

    fun editCollaborator(
        collaboratorId: String,
        permission: SharedLinkItem.Permission
    ): OperationEditCollaborator

    fun deleteCollaborators(ids: List<String>): OperationDeleteCollaborators

    /**
     * Takes an operation id string, not an operation object.
     */
    fun cancelOperation(operationId: String)
}
