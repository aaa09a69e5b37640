/*
 * Adds a list of collaborators to a shared album, one blocking request at a time, and emits a
 * single summary instead of failing on the first rejected person. Each success is stored in a
 * local list. A 400 or 403 response is turned into a per-collaborator error, and any other failure
 * aborts the whole Single through `onError`. Both the success path and the failure path write a
 * closing log line with the elapsed time and the number actually added.
 */
package com.evsatro.cloudikephotos.features.share.repositories.network.operations

import com.evsatro.cloudikecommon.exceptions.share.AddYourselfException
import com.evsatro.cloudikecommon.exceptions.share.AlreadyExistException
import com.evsatro.cloudikecommon.exceptions.share.CollaboratorsCountExceededException
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.rest.dto.CollaboratorDto
import com.evsatro.cloudikephotos.core.utils.beautyTime
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareService
import com.evsatro.cloudikephotos.features.share.repositories.network.data.AddCollaboratorDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.AddYourselfExceptionBody
import com.evsatro.cloudikephotos.features.share.repositories.network.data.AddingCollaboratorsResult
import com.evsatro.cloudikephotos.features.share.repositories.network.data.AlreadyExistExceptionBody
import com.evsatro.cloudikephotos.features.share.repositories.network.data.CollaboratorCountExceededExceptionBody
import java.net.HttpURLConnection
import retrofit2.HttpException
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class AddCollaboratorsOnSub(
    private val isFamily: Boolean,
    private val albumId: String,
    private val collaborators: List<SharedLinkItem.Collaborator>,
    private val service: ShareService,
    private val logger: TargetLogger,
) : SingleOnSubscribe<AddingCollaboratorsResult> {
    /**
     * Runs on the subscribing thread and blocks it until every request has finished or one has
     * thrown a failure that is not mapped.
     */
    override fun subscribe(emitter: SingleEmitter<AddingCollaboratorsResult>) {
        val startTimestamp = System.currentTimeMillis()
        // Lives outside the `try` so that both `logEnd` calls can report how many were added,
        // including a partial count when the batch aborts.
        val addedCollaborators = mutableListOf<CollaboratorDto>()
        logger.logI(
            "Start adding collaborators to album with id - $albumId" +
                    "\n   collaborators count - ${collaborators.size}" +
                    "\n "
        )
        try {
            // Duplicates by `phoneOrEmail` are sent once, and the final `distinctBy` keeps only
            // the first error of each exception class. So two people who already exist yield one
            // `AlreadyExistException`.
            val errors =
                collaborators
                    .distinctBy { it.phoneOrEmail }
                    .mapNotNull {
                        try {
                            // The user id is resolved again for every collaborator. `withRetry`
                            // wraps the call before `blockingGet` waits for its result.
                            val response = service.addCollaboratorToSharedLink(
                                userId = PhotoManager.userId(isFamily),
                                albumId = albumId,
                                body = AddCollaboratorDto(
                                    phoneOrEmail = it.phoneOrEmail,
                                    permission = it.permission.value,
                                )
                            ).withRetry().blockingGet()
                            addedCollaborators.add(response)
                            // Returning null marks a success, so `mapNotNull` keeps only the
                            // failures.
                            null
                        } catch (throwable: HttpException) {
                            // Only 400 and 403 become entries in the result. Any other HTTP code
                            // is rethrown to the outer catch, and collaborators already added are
                            // then reported only in the log.
                            when (throwable.code()) {
                                HttpURLConnection.HTTP_BAD_REQUEST,
                                HttpURLConnection.HTTP_FORBIDDEN,
                                -> {
                                    // A missing response or error body becomes an empty string
                                    // before parsing.
                                    val raw = throwable.response()?.errorBody()?.string().orEmpty()
                                    // All three body types are parsed from the same text. The
                                    // order of the `when` below decides which one wins if more
                                    // than one matches.
                                    val addYourselfBody = AddYourselfExceptionBody.fromJson(raw)
                                    val alreadyExistBody = AlreadyExistExceptionBody.fromJson(raw)
                                    val countExceededBody = CollaboratorCountExceededExceptionBody.fromJson(raw)
                                    // An unrecognised error body keeps the original HTTP error
                                    val exception: Exception = when {
                                        addYourselfBody != null ->
                                            AddYourselfException(addYourselfBody.detail.phoneOrEmail)
                                        alreadyExistBody != null ->
                                            AlreadyExistException(alreadyExistBody.detail.phoneOrEmail)
                                        countExceededBody != null ->
                                            CollaboratorsCountExceededException(countExceededBody.description)
                                        else -> throwable
                                    }
                                    logException(it, exception)
                                    exception
                                }

                                else -> throw throwable
                            }
                        }
                    }.distinctBy { it::class.java.name }
            // The total is the size of the original list, duplicates included. For example, three
            // entries with two sharing an email give a total of 3, even though only two requests
            // were sent.
            emitter.onSuccess(AddingCollaboratorsResult(collaborators.size, addedCollaborators, errors))
        } catch (throwable: Throwable) {
            // The `finally` block writes the end log even if `onError` itself throws.
            try {
                emitter.onError(throwable)
            } finally {
                logEnd(startTimestamp, addedCollaborators)
            }
            // Returning here stops the end log from being written a second time.
            return
        }
        logEnd(startTimestamp, addedCollaborators)
    }

    /**
     * Reports the elapsed milliseconds both formatted and raw, next to the requested and added
     * counts.
     */
    private fun logEnd(startTimestamp: Long, addedCollaborators: List<CollaboratorDto>) {
        val elapsedTime = System.currentTimeMillis() - startTimestamp
        logger.logI(
            "End adding collaborators to album with album id - $albumId" +
                    "\n   elapsed time - ${beautyTime(elapsedTime)} [timestamp - $elapsedTime]" +
                    "\n   total collaborators count - ${collaborators.size}" +
                    "\n   added collaborators count - ${addedCollaborators.size}" +
                    "\n "
        )
    }

    private fun logException(collaborator: SharedLinkItem.Collaborator, exception: Exception) {
        logger.logE("Adding collaborator failed. Collaborator - $collaborator\n ", exception)
    }
}
