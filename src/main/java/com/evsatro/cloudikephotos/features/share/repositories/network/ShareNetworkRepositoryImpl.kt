/*
 * Implements ShareNetworkRepository on top of the Retrofit ShareService. Each call builds a new
 * service with its own logging interceptor, so the HTTP log goes to that call's TargetLogger.
 * Single requests are wrapped with withRetry. Adding and listing collaborators are handed to the
 * AddCollaboratorsOnSub and GetCollaboratorsOnSub subscribe callbacks, which receive isFamily.
 * Batch edits and deletions walk their input lists one request at a time in list order, and
 * deletions treat HTTP 404 as already done.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network

import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.dto.CollaboratorDto
import com.evsatro.cloudikephotos.core.rest.interceptors.AuthenticationInterceptor
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.evsatro.cloudikephotos.features.share.repositories.network.data.AddingCollaboratorsResult
import com.evsatro.cloudikephotos.features.share.repositories.network.data.EditCollaboratorDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkConfigurationBody
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkJwtDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkMinDto
import com.evsatro.cloudikephotos.features.share.repositories.network.operations.AddCollaboratorsOnSub
import com.evsatro.cloudikephotos.features.share.repositories.network.operations.GetCollaboratorsOnSub
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * isFamily is not read here directly; it is only passed to the add and list collaborator
 * callbacks.
 */
class ShareNetworkRepositoryImpl(private val isFamily: Boolean) : ShareNetworkRepository {
    /**
     * Called eagerly when a repository method is invoked, not on subscription.
     * AuthenticationInterceptor is added before the logging interceptor, so the log shows the
     * request after authentication has changed it. BASIC logs only the request and response lines,
     * not headers or bodies.
     */
    private fun createService(logger: TargetLogger): ShareService {
        val logging = HttpLoggingInterceptor { logger.logV(it, CHIPS) }
        logging.level = HttpLoggingInterceptor.Level.BASIC

        val builder = PhotoManager.httpClientBuilder
        builder.addInterceptor(AuthenticationInterceptor())
        builder.addInterceptor(logging)
        val httpClient = builder.build()

        val retrofitBuilder = PhotoManager.retrofitBuilder
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        retrofitBuilder.client(httpClient)
        return retrofitBuilder.build().create(ShareService::class.java)
    }

    override fun addCollaborators(
        albumId: String, collaborators: List<SharedLinkItem.Collaborator>, logger: TargetLogger
    ): Single<AddingCollaboratorsResult> {
        // Single.create runs the callback once per subscription, but the service is built now, so
        // every subscription shares it.
        return Single.create(
            AddCollaboratorsOnSub(
                isFamily, albumId, collaborators, createService(logger), logger
            )
        )
    }

    override fun getCollaborators(
        albumId: String,
        logger: TargetLogger
    ): Single<List<CollaboratorDto>> {
        return Single.create(GetCollaboratorsOnSub(albumId, isFamily, createService(logger), logger))
    }

    override fun editCollaborators(
        collaboratorsForEdit: List<EditCollaboratorDto>,
        logger: TargetLogger
    ): Single<List<CollaboratorDto>> {
        // One service is built for the whole batch. concatMapSingle sends the edits one by one in
        // input order, so the result list matches the order of collaboratorsForEdit. The first
        // error that gets past withRetry fails the whole Single and skips the remaining edits. An
        // empty list yields an empty list without any request.
        val service = createService(logger)
        return Observable.fromIterable(collaboratorsForEdit)
            .concatMapSingle { editCollaboratorWithRetry(service, it) }
            .toList()
    }

    companion object {
        private const val CHIPS = "Net"
        private fun logVerbose(logger: TargetLogger, s: String) = logger.logV(s, CHIPS)

        // A 404 means the collaborator is already gone, so the deletion counts as done
        private fun isCollaboratorNotFound(logger: TargetLogger, e: Throwable): Boolean {
            // apply runs the log as a side effect and returns the Boolean unchanged, so a non-HTTP
            // error or any other status stays an error.
            return (e is HttpException && e.code() == 404).apply {
                if (this) logVerbose(logger, "Collaborator not exist on backend")
            }
        }

        // A 404 means the shared link is already gone, so the deletion counts as done
        private fun isSharedLinkNotFound(logger: TargetLogger, e: Throwable): Boolean {
            return (e is HttpException && e.code() == 404).apply {
                if (this) logVerbose(logger, "Shared link is not exist on backend")
            }
        }

        /**
         * onErrorComplete turns only a 404 into success; any other error, network failures
         * included, still reaches the caller.
         */
        private fun deleteCollaboratorOnce(
            service: ShareService, logger: TargetLogger, collaboratorSelfLink: String
        ): Completable {
            return service.deleteSharedLinkCollaborator(collaboratorSelfLink)
                .onErrorComplete { isCollaboratorNotFound(logger, it) }
        }

        private fun deleteSharedLinkOnce(
            service: ShareService, logger: TargetLogger, sharedLinkSelfLink: String
        ): Completable {
            return service.deleteSharedLink(sharedLinkSelfLink)
                .onErrorComplete { isSharedLinkNotFound(logger, it) }
        }

        /**
         * Sends the permission's value as a query parameter to the collaborator's self link.
         */
        private fun editCollaboratorWithRetry(
            service: ShareService, item: EditCollaboratorDto
        ): Single<CollaboratorDto> {
            return service.editCollaborator(
                item.selfLink, item.permission.value
            ).withRetry()
        }
    }

    override fun deleteCollaborators(
        collaboratorSelfLinks: List<String>,
        logger: TargetLogger
    ): Completable {
        val service = createService(logger)
        // Deletes strictly in sequence with no retry. A 404 is skipped, but the first other error
        // ends the batch and leaves later links untouched. An empty list completes at once.
        return Observable.fromIterable(collaboratorSelfLinks)
            .concatMapCompletable { collaboratorSelfLink ->
                deleteCollaboratorOnce(
                    service, logger, collaboratorSelfLink
                )
            }
    }

    override fun getJwtToken(
        tokenLink: String,
        password: String,
        logger: TargetLogger
    ): Single<SharedLinkJwtDto> {
        // JSONObject.quote escapes the password into a JSON string literal, so quotes or
        // backslashes cannot break the body; for example the password a"b becomes the literal
        // "a\"b".
        return createService(logger).getJwtToken(
            tokenLink, RequestBody.create(
                "application/json; charset=utf-8".toMediaTypeOrNull(),
                "{ \"password\": ${JSONObject.quote(password)} }"
            )
        )
            .withRetry()
    }

    override fun getSharedLinkMeta(
        sharedLinkId: String,
        logger: TargetLogger
    ): Single<SharedLinkMinDto> {
        // A named argument is needed because the Authorization header parameter comes first.
        // Leaving it at null makes Retrofit omit that header for this request.
        return createService(logger).getSharedLinkMeta(shared_id = sharedLinkId).withRetry()
    }

    override fun getSharedLink(
        sharedLinkUrl: String, logger: TargetLogger
    ): Single<SharedLinkDto> {
        return createService(logger).getSharedLink(sharedLinkUrl).withRetry()
    }

    override fun forceCreateSharedLink(
        setShareLink: String, configuration: SharedLinkConfigurationBody, logger: TargetLogger
    ): Single<SharedLinkDto> {
        return createService(logger).forceCreateSharedLink(setShareLink, configuration)
            .withRetry()
    }

    override fun editSharedLink(
        sharedLinkSelfLink: String, body: RequestBody, logger: TargetLogger
    ): Single<SharedLinkDto> {
        return createService(logger).editSharedLink(sharedLinkSelfLink, body).withRetry()
    }

    override fun deleteSharedLinks(
        sharedLinkSelfLinks: List<String>,
        logger: TargetLogger
    ): Completable {
        val service = createService(logger)
        // Uses the same sequential, 404-tolerant pattern as deleteCollaborators, applied to shared
        // link self links.
        return Observable.fromIterable(sharedLinkSelfLinks).concatMapCompletable { sharedLinkSelfLink ->
            deleteSharedLinkOnce(
                service, logger, sharedLinkSelfLink
            )
        }
    }
}
