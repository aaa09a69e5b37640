/*
 * Implements Uploader by wrapping a new UploadOperation in Completable.create on each call. The
 * call's arguments are passed through together with the collaborators injected in the constructor.
 */
package com.evsatro.cloudikephotos.core.upload.uploader

import android.content.Context
import com.evsatro.cloudikephotos.core.events.EventManager
import com.evsatro.cloudikephotos.core.upload.UploadManager
import com.evsatro.cloudikephotos.core.upload.operations.UploadOperation
import com.evsatro.cloudikephotos.core.upload.policy.UploadPolicyProvider
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepository
import com.evsatro.cloudikephotos.core.upload.repository.network.UploadNetworkRepository
import com.evsatro.cloudikephotos.core.user.UserManager
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.Completable

class UploaderImpl(
    private val context: Context,
    private val eventManager: EventManager,
    private val uploadManager: UploadManager,
    private val userManager: UserManager,
    private val policyProvider: UploadPolicyProvider,
    private val networkRepository: UploadNetworkRepository,
    private val databaseRepository: UploadDatabaseRepository,
) : Uploader {
    /**
     * Nothing runs when uploadNext returns: Completable.create invokes the operation's subscribe
     * only when the Completable is subscribed, and again for each subscription. The one
     * UploadOperation built here is shared by all subscriptions to the returned Completable.
     */
    override fun uploadNext(
        force: Boolean,
        uploadId: String,
        workerId: String,
        logger: TargetLogger,
    ): Completable = Completable.create(
        UploadOperation(
            force,
            uploadId,
            workerId,
            context,
            policyProvider,
            uploadManager,
            eventManager,
            userManager,
            networkRepository,
            databaseRepository,
            logger,
        )
    )
}
