/*
 * Loads every collaborator of an album by following server-side pagination and emits them as one
 * list. The first page is requested by user and album id. Each later page is fetched from the
 * `next` link of the previous response. A 404 on any page ends the loop quietly instead of
 * failing.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network.operations

import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.rest.dto.CollaboratorContainerDto
import com.evsatro.cloudikephotos.core.rest.dto.CollaboratorDto
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareService
import java.net.HttpURLConnection
import retrofit2.HttpException
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class GetCollaboratorsOnSub(
    private val albumId: String,
    private val isFamily: Boolean,
    private val service: ShareService,
    private val logger: TargetLogger,
) : SingleOnSubscribe<List<CollaboratorDto>> {
    companion object {
        private const val TAG = "NET"
    }

    /**
     * For example, page one with a `next` link and page two without one gives two requests and
     * both pages' collaborators, in page order.
     */
    private fun fetchCollaborators(): List<CollaboratorDto> {
        val collaborators = mutableListOf<CollaboratorDto>()
        var nextLink: String? = null
        do {
            val response: CollaboratorContainerDto? = try {
                val source =
                    if (nextLink == null) {
                        service.getCollaborators(
                            userId = PhotoManager.userId(isFamily),
                            albumId = albumId
                        )
                    } else {
                        service.getCollaboratorByLink(nextLink)
                    }
                source.withRetry().blockingGetUnwrap()
            } catch (throwable: Throwable) {
                // A 404 gives a null response. That clears `nextLink`, so the loop ends and
                // returns whatever was gathered before, which may be an empty list.
                if (throwable is HttpException && throwable.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    null
                } else {
                    throw throwable
                }
            }
            nextLink = response?.links?.next?.href
            // A page without an embedded collaborator list adds nothing, but its `next` link is
            // still followed.
            response?.embedded?.collaborators?.let { collaborators.addAll(it) }
        } while (nextLink != null)
        return collaborators
    }

    /**
     * Only the start is logged, under the `NET` tag. Any failure from the fetch is passed to the
     * emitter.
     */
    override fun subscribe(emitter: SingleEmitter<List<CollaboratorDto>>) {
        logger.logI("Start getting collaborators for album from the backend", TAG)
        try {
            emitter.onSuccess(fetchCollaborators())
        } catch (throwable: Throwable) {
            emitter.onError(throwable)
        }
    }
}
