/*
 * Declares the network operations for album sharing. They cover adding, listing, editing and
 * removing collaborators, and reading, creating, editing and deleting shared links, plus getting a
 * JWT for a link given its password. Every method takes a TargetLogger, which
 * ShareNetworkRepositoryImpl feeds with the HTTP log of that call. Results are RxJava Single or
 * Completable values, so the request runs when the caller subscribes, on the scheduler the caller
 * chooses.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network

import com.evsatro.cloudikephotos.core.rest.dto.CollaboratorDto
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.evsatro.cloudikephotos.features.share.repositories.network.data.AddingCollaboratorsResult
import com.evsatro.cloudikephotos.features.share.repositories.network.data.EditCollaboratorDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkConfigurationBody
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkJwtDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkMinDto
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody

interface ShareNetworkRepository {

    fun addCollaborators(
        albumId: String,
        collaborators: List<SharedLinkItem.Collaborator>,
        logger: TargetLogger
    ): Single<AddingCollaboratorsResult>

    fun getCollaborators(
        albumId: String,
        logger: TargetLogger
    ): Single<List<CollaboratorDto>>

    fun editCollaborators(
        collaboratorsForEdit: List<EditCollaboratorDto>,
        logger: TargetLogger
    ): Single<List<CollaboratorDto>>

    /**
     * Takes the self links of collaborators rather than their ids, and each link is used as the
     * whole request URL.
     */
    fun deleteCollaborators(
        collaboratorSelfLinks: List<String>,
        logger: TargetLogger,
    ): Completable

    /**
     * Posts the password to tokenLink and returns the server's JWT response.
     */
    fun getJwtToken(
        tokenLink: String,
        password: String,
        logger: TargetLogger
    ): Single<SharedLinkJwtDto>

    fun getSharedLinkMeta(
        sharedLinkId: String,
        logger: TargetLogger
    ): Single<SharedLinkMinDto>

    /**
     * sharedLinkUrl is requested as is, so it must be an absolute URL or one relative to the
     * service base URL.
     */
    fun getSharedLink(
        sharedLinkUrl: String,
        logger: TargetLogger
    ): Single<SharedLinkDto>

    fun forceCreateSharedLink(
        setShareLink: String,
        configuration: SharedLinkConfigurationBody,
        logger: TargetLogger
    ): Single<SharedLinkDto>

    fun editSharedLink(
        sharedLinkSelfLink: String,
        body: RequestBody,
        logger: TargetLogger
    ): Single<SharedLinkDto>

    fun deleteSharedLinks(
        sharedLinkSelfLinks: List<String>,
        logger: TargetLogger
    ): Completable

}
