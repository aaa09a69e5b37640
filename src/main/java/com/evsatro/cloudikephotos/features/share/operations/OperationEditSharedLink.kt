/*
 * Applies a new shared-link configuration to an album in two parts. Changed link fields go to the
 * server as a partial JSON update, and for LIST_OF_USERS links the collaborator list is reconciled
 * by deleting, editing and adding entries before the local database is refreshed. create shares
 * work through a buffer keyed by album id and subscribes on the io scheduler to editSharedLink,
 * which defers to runEditSharedLink at subscription time. Every outcome, including a rejected
 * configuration, reaches callers only through the operation's single.
 */
package com.evsatro.cloudikephotos.features.share.operations

import com.evsatro.cloudikecommon.exceptions.share.SharedLinkNotFoundException
import com.evsatro.cloudikephotos.core.data.entity.CollaboratorEntity
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.addNotNull
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.share.data.ShareOperationResult
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.evsatro.cloudikephotos.features.share.repositories.database.ShareDatabaseRepository
import com.evsatro.cloudikephotos.features.share.repositories.database.data.SharedLinkMetaDto
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepository
import com.evsatro.cloudikephotos.features.share.repositories.network.data.AddingCollaboratorsResult
import com.evsatro.cloudikephotos.features.share.repositories.network.data.EditCollaboratorDto
import com.evsatro.cloudikephotos.features.share.repositories.network.data.SharedLinkDto
import androidx.annotation.WorkerThread
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.security.InvalidParameterException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Handle for a running edit. id is the buffer key, disposable cancels the subscription, and single
 * replays the final ShareOperationResult.
 */
data class OperationEditSharedLink(
    override val id: String,
    override val disposable: Disposable,
    val single: Single<ShareOperationResult>,
) : Feature.Operation {
    companion object {
        const val TAG = "EditSharedLink"
    }
}

/**
 * Returns the separator placed before a JSON field when an earlier field has already been written.
 */
private fun addComma(addComma: Boolean) = if (addComma) ", " else ""

/**
 * Checks that the configuration's password and collaborators fit its requested type, given the
 * link's current state in item. With throwOnError set, each rejected case throws
 * InvalidParameterException with its reason; otherwise the function returns false.
 */
private fun isValidForEdit(
    configuration: SharedLinkItem.Configuration,
    throwOnError: Boolean = false,
    item: SharedLinkItem
): Boolean {
    when (configuration.type) {
        SharedLinkItem.Type.PASSWORD_PROTECTED -> {
            // A link that is already password protected may keep its password (null), but never get a blank one
            if ((item.type == SharedLinkItem.Type.PASSWORD_PROTECTED || !configuration.password.isNullOrBlank())
                && configuration.password?.isBlank() != true
            ) {
                // Once the password passes, any non-null collaborators list is still rejected,
                // even an empty one.
                return if (configuration.collaborators != null) {
                    if (throwOnError)
                        throw InvalidParameterException(
                            "Collaborators should not be specified if the link type is PASSWORD_PROTECTED"
                        )
                    false
                } else true
            } else {
                // A PUBLIC link switched to PASSWORD_PROTECTED without a password throws here.
                // Without throwOnError, the branch falls out of the when to the final return
                // false.
                if (throwOnError)
                    throw InvalidParameterException("Password cannot be null or blank")
            }
        }
        // A LIST_OF_USERS configuration accepts collaborators, but any non-null password is
        // rejected, blank or not.
        SharedLinkItem.Type.LIST_OF_USERS -> return if (configuration.password == null) {
            true
        } else {
            if (throwOnError)
                throw InvalidParameterException(
                    "The password must not be specified if the link is of type type LIST_OF_USERS"
                )
            else false
        }
        else -> {
            // The else branch covers PUBLIC and also a null type. So a configuration that leaves
            // the type unset must carry neither a password nor collaborators.
            return if (configuration.password != null) {
                if (throwOnError)
                    throw InvalidParameterException(
                        "The password must not be specified if the link is of type PUBLIC"
                    )
                else false
            } else {
                if (configuration.collaborators != null) {
                    if (throwOnError)
                        throw InvalidParameterException(
                            "Collaborators should not be specified if the link type is PUBLIC"
                        )
                    else false
                } else true
            }
        }
    }
    // Reached only from the PASSWORD_PROTECTED branch, when the password check fails and
    // throwOnError is false.
    return false
}

/**
 * If the buffer already holds an operation for this album, that operation is returned. Repeated
 * calls during a running edit therefore share one request, and their own configuration is not
 * used.
 */
internal fun OperationEditSharedLink.Companion.create(
    albumId: String,
    configuration: SharedLinkItem.Configuration,
    networkRepository: ShareNetworkRepository,
    databaseRepository: ShareDatabaseRepository,
    operationBuffer: MutableMap<String, Feature.Operation>,
    logger: TargetLogger
): OperationEditSharedLink {
    logger.logV("Start creating an operation")
    val id = "EditSharedLink$albumId"
    var result = operationBuffer[id] as? OperationEditSharedLink
    if (result == null) {
        val singleSubject = SingleSubject.create<ShareOperationResult>()
        val singleOperation =
            editSharedLink(
                albumId, configuration,
                networkRepository, databaseRepository, logger
            )
        // doOnDispose drops the buffer entry when the caller disposes before completion. The
        // callbacks complete the subject first and then drop the entry.
        val disposable = singleOperation
            .doOnDispose { operationBuffer.remove(id) }
            .subscribeOn(Schedulers.io())

            .subscribeBy(
                onError = {
                    logger.logE("Operation failed", it)
                    singleSubject.onError(it)
                    operationBuffer.remove(id)
                },
                onSuccess = {
                    logger.logI("Operation succeeded. Result - $it")
                    singleSubject.onSuccess(it)
                    operationBuffer.remove(id)
                }
            )
        result =
            OperationEditSharedLink(
                id,
                disposable,
                singleSubject
            )
        // The io thread may already have finished and removed the key before this put. So the
        // entry is stored, then removed again if the subject already holds a value or an error,
        // and no finished operation stays in the buffer.
        operationBuffer[id] = result
        if (singleSubject.hasValue() || singleSubject.hasThrowable()) {
            operationBuffer.remove(id)
        }
        logger.logV("Operation created.")
    } else {
        logger.logV("Operation already exist. Return an existing operation.")
    }
    return result
}

/**
 * Wraps runEditSharedLink in Single.create, so nothing runs until subscription, which create
 * performs on the io scheduler.
 */
@WorkerThread
@Suppress("LongMethod", "ComplexMethod")
private fun editSharedLink(
    albumId: String,
    configuration: SharedLinkItem.Configuration,
    networkRepository: ShareNetworkRepository,
    databaseRepository: ShareDatabaseRepository,
    logger: TargetLogger
): Single<ShareOperationResult> = Single.create { emitter ->
    runEditSharedLink(configuration, logger, databaseRepository, albumId, networkRepository, emitter)
}

/**
 * Blocking body of the edit. It loads the album's link, validates the configuration, sends the
 * changed fields, and then either finishes or reconciles collaborators. Any exception, including
 * validation and network failures, ends in emitter.onError.
 */
@WorkerThread
@Suppress("LongMethod", "ComplexMethod")
fun runEditSharedLink(
    configuration: SharedLinkItem.Configuration,
    logger: TargetLogger,
    databaseRepository: ShareDatabaseRepository,
    albumId: String,
    networkRepository: ShareNetworkRepository,
    emitter: SingleEmitter<ShareOperationResult>
) {
    try {
        logger.logI(
            "Start an operation for shared link with id - $albumId\n" +
                    "   shared link configuration:\n" +
                    "       type - ${configuration.type}\n" +
                    "       password - ${if (configuration.password == null) null else "***"}\n" +
                    "       expires - '${configuration.expires}'\n" +
                    "       permission - ${configuration.permission?.name}\n" +
                    "       collaborator number - ${configuration.collaborators?.size ?: 0}"
        )
        val sharedLink = databaseRepository.getSharedLinkByAlbumId(albumId)
            ?: throw SharedLinkNotFoundException(
                "Shared link with id - '$albumId' was not found in the data base!"
            )
        val sharedLinkItem = sharedLink.toSharedLinkItem()
        // Called with throwOnError true, so an invalid configuration throws into the catch below,
        // and the returned Boolean is not used.
        isValidForEdit(configuration, true, sharedLinkItem)

        // Only the changed link parameters are sent to the server
        var isParamsUpdated = false
        val jsonText = buildString {
            append("{")
            // Example: a PUBLIC link edited to PASSWORD_PROTECTED, with a password and unchanged
            // expiry and permission, yields access_type and password fields joined by a comma.
            if (configuration.type != null && configuration.type != sharedLinkItem.type) {
                append("\"access_type\": \"${configuration.type.value}\"")
                isParamsUpdated = true
            }
            // The password is sent only when the configuration names PASSWORD_PROTECTED
            // explicitly. JSONObject.quote wraps the value in quotes and escapes it.
            if (!configuration.password.isNullOrBlank()
                && configuration.type == SharedLinkItem.Type.PASSWORD_PROTECTED
            ) {
                append(addComma(isParamsUpdated) + "\"password\": " + JSONObject.quote(configuration.password))
                isParamsUpdated = true
            }
            // Unlike the other fields, expiry is compared even when the configuration's value is
            // null. Clearing an expiry therefore sends "expires": null as a JSON null.
            if (configuration.expires != sharedLinkItem.expires) {
                val expires = if (configuration.expires == null) null else "\"${configuration.expires}\""
                append(addComma(isParamsUpdated) + "\"expires\": $expires")
                isParamsUpdated = true
            }
            if (configuration.permission != null && configuration.permission != sharedLinkItem.permission) {
                append(addComma(isParamsUpdated) + "\"permission\": \"${configuration.permission.value}\"")
                isParamsUpdated = true
            }
            append("}")
        }

        // When nothing changed, no request is made and sharedLinkDto stays null, which the code
        // below checks or passes on.
        val sharedLinkDto: SharedLinkDto? = if (isParamsUpdated) {
            networkRepository.editSharedLink(
                sharedLink.selfLink!!,
                RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), jsonText),
                logger
            ).blockingGetUnwrap()
        } else null

        // Non-list links, and list links given no collaborators, end here. The result carries the
        // configuration's collaborator count, zero added and no exceptions.
        if (configuration.type != SharedLinkItem.Type.LIST_OF_USERS
            || configuration.collaborators.isNullOrEmpty()
        ) {
            if (sharedLinkDto != null) {
                // The database is rewritten only when the server returned an updated link,
                // together with a fresh collaborator list fetched for the album.
                databaseRepository.updateSharedLinks(
                    true,
                    listOf(
                        SharedLinkMetaDto(
                            albumId, sharedLinkDto,
                            networkRepository.getCollaborators(albumId, logger).blockingGetUnwrap()
                        )
                    ),
                    logger
                )
            }
            emitter.onSuccess(
                ShareOperationResult(
                    (databaseRepository.getSharedLinkByAlbumId(albumId) ?: sharedLink).toSharedLinkItem(),
                    configuration.collaborators?.size ?: 0,
                    0,
                    emptyList()
                )
            )
            return
        }

        // Group collaborators to adding, editing and deleting
        val collaboratorsForAdd = ArrayList<SharedLinkItem.Collaborator>()
        val collaboratorsForEditing = ArrayList<EditCollaboratorDto>()
        val collaboratorsForDelete = ArrayList<String>()
        val oldCollaborators: List<CollaboratorEntity> =
            databaseRepository.getCollaboratorEntityList(sharedLink.albumId)
        // Duplicates by phoneOrEmail are dropped, keeping the first, and the rest ordered by it.
        val newCollaborators = configuration.collaborators
            .distinctBy { it.phoneOrEmail }
            .sortedBy { it.phoneOrEmail }

        // Example: a and b are stored, and a with another permission plus c are requested. Then a
        // is edited, b is deleted, and the next loop adds c. A matched collaborator with the same
        // permission, or with no selfLink, is left alone.
        for (oldCollaborator in oldCollaborators) {
            val newCollaborator =
                newCollaborators.firstOrNull { oldCollaborator.phoneOrEmail == it.phoneOrEmail }
            val selfLink = oldCollaborator.selfLink
            if (newCollaborator != null
                && oldCollaborator.permission != newCollaborator.permission.value
                && selfLink != null
            ) {
                collaboratorsForEditing.add(EditCollaboratorDto(selfLink, newCollaborator.permission))
            } else if (newCollaborator == null) {
                collaboratorsForDelete.addNotNull(oldCollaborator.selfLink)
            }
        }
        for (newCollaborator in newCollaborators) {
            if (oldCollaborators.firstOrNull { it.phoneOrEmail == newCollaborator.phoneOrEmail } == null) {
                collaboratorsForAdd.add(
                    SharedLinkItem.Collaborator(newCollaborator.phoneOrEmail, newCollaborator.permission)
                )
            }
        }
        logger.logV(
            "Edit collaborators\n" +
                    "   total collaborators - ${newCollaborators.size}\n" +
                    "       collaborators for add - ${collaboratorsForAdd.size}\n" +
                    "       collaborators for editing - ${collaboratorsForEditing.size}\n" +
                    "       collaborators for delete - ${collaboratorsForDelete.size}"
        )

        // Requests run in order, delete then edit then add, each one blocking. If one fails, the
        // error reaches onError after the earlier requests have already been sent.
        networkRepository.deleteCollaborators(collaboratorsForDelete, logger).blockingAwait()
        networkRepository.editCollaborators(
            collaboratorsForEditing.map { EditCollaboratorDto(it.selfLink, it.permission) },
            logger
        ).blockingGetUnwrap()
        val addingCollaboratorsResult: AddingCollaboratorsResult =
            networkRepository.addCollaborators(albumId, collaboratorsForAdd, logger).blockingGetUnwrap()
        // The album's collaborators are fetched after all changes, so the database gets the
        // server's final list, stored with sharedLinkDto even when it is null.
        val updatedCollaboratorList =
            networkRepository.getCollaborators(albumId, logger).blockingGetUnwrap()
        databaseRepository.updateSharedLinks(
            true,
            listOf(SharedLinkMetaDto(albumId, sharedLinkDto, updatedCollaboratorList)),
            logger
        )
        // The counts and exceptions in the result come from the add request, not from the edit or
        // delete steps.
        emitter.onSuccess(
            ShareOperationResult(
                sharedLink.toSharedLinkItem(),
                addingCollaboratorsResult.totalCollaboratorCount,
                addingCollaboratorsResult.successfulCollaborators.size,
                addingCollaboratorsResult.caughtExceptions
            )
        )
    } catch (e: Throwable) {
        emitter.onError(e)
    }
}
