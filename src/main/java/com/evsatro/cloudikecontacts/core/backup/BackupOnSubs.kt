/*
 * Runs one contacts backup as the body of an RxJava Observable. subscribe checks the read-contacts
 * permission, the roaming policy and connectivity, and fails the emitter with a matching exception
 * at the first check that fails. If all checks pass, it builds an interrupt flag tied to the
 * emitter's disposal and runs backup on the subscribing thread. backup collects changes into an
 * update file, checks the book, blocks on the upload, then completes and records dates and the
 * next scheduled backup. Progress goes out as Processing states through the shared emitter, and
 * cancellation is polled between steps through emitter.isDisposed.
 */
package com.evsatro.cloudikecontacts.core.backup

import android.Manifest
import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.repositories.BooksRepository
import com.evsatro.cloudikecontacts.core.restore.RestoreOnSubs
import com.evsatro.cloudikecontacts.core.tools.InterruptedController
import com.evsatro.cloudikecontacts.core.tools.ProgressObserver
import com.evsatro.cloudikecontacts.core.tools.UpdatesStorage
import com.evsatro.cloudikecontacts.core.uploader.RequestProgressBody
import com.evsatro.cloudikecontacts.rest.blockingGetUnwrap
import com.evsatro.cloudikecontacts.rest.dto.BookNewUpdate
import com.evsatro.cloudikecontacts.rest.dto.BookUpdateResp
import com.evsatro.cloudikecontacts.util.checkPermissions
import com.evsatro.cloudikecontacts.util.isInRoaming
import com.evsatro.cloudikecontacts.util.isNetworkConnected
import com.evsatro.cloudikelog.Logger
import java.net.UnknownHostException
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import okhttp3.MediaType.Companion.toMediaType

/**
 * Keeps per-subscription state in fields, so one instance serves a single subscribe call;
 * BackupProcessor creates a fresh one for each backup.
 */
internal class BackupOnSubs : ObservableOnSubscribe<BackupProcessor.BackupState> {

    /**
     * Set first in subscribe and read by every other method, so none of them may run before
     * subscribe.
     */
    private lateinit var emitter: ObservableEmitter<BackupProcessor.BackupState>
    private lateinit var interruptedController: InterruptedController

    override fun subscribe(e: ObservableEmitter<BackupProcessor.BackupState>) {
        Logger.main().v(TAG, "Starting backup contacts")
        this.emitter = e

        if (!checkPermissions(ContactManager.context, PERMISSIONS)) {
            Logger.main().w(TAG, "Permission denied, finished: $PERMISSIONS")
            this.emitter.onError(PermissionsNotGrantedException(RestoreOnSubs.PERMISSIONS, "Permission denied"))
            return
        }

        if (!ContactManager.allowNetworkUsageInRoaming && isInRoaming()) {
            Logger.main().w(TAG, "break. Reason: device in roaming!")
            this.emitter.onError(DeviceInRoamingException())
            return
        }

        if (!isNetworkConnected(ContactManager.context)) {
            Logger.main().w(TAG, "break. Reason: no connection!")
            this.emitter.onError(UnknownHostException())
            return
        }

        // Ties interruption to disposal: once the subscriber disposes, collection code polling
        // isInterrupted sees true. It must be assigned before backup(), because backup() reads
        // this lateinit field.
        interruptedController = object : InterruptedController {
            override val isInterrupted get() = emitter.isDisposed
        }

        try {
            backup()
        } catch (error: Exception) {
            Logger.main().e(TAG, "Backup error", error)
            // After disposal the downstream is gone, so the error is only logged and not
            // forwarded.
            if (isCancelled()) return
            this.emitter.onError(error)
        }
    }

    private fun backup() {
        // Collect changes into the update file
        notifyProgress(BackupProcessor.BackupStep.COLLECTING, 0f)
        val updatesStorage = UpdatesStorage
        val updateFile = updatesStorage.prepareFile(UpdatesStorage.FileType.Update, "backup")
        // Collection runs with the interrupt controller and reports each fraction it produces as a
        // COLLECTING state.
        with(BookNewUpdate(mode = "intersect", cards = emptyList())) {
            saveUpdate(updateFile, interruptedController) { pr ->
                notifyProgress(BackupProcessor.BackupStep.COLLECTING, pr)
            }
        }
        // Cancellation is checked between steps, since the blocking calls below do not consult the
        // controller.
        if (isCancelled()) return

        // Check book
        val book = checkBook()
        if (isCancelled()) return

        // Upload update
        val mediaType = "application/offset+octet-stream".toMediaType()
        // The observer spans offset 0 to the full file length, so the whole file is sent in one
        // request.
        val observer = ProgressObserver(0L, updateFile.length(), TAG)
        val updateBody = RequestProgressBody(mediaType, updateFile, 0L, observer)
        // Uses the default progress of -1, marking the upload step without a fraction.
        notifyProgress(BackupProcessor.BackupStep.UPLOADING)
        // Blocks the subscribing thread until the server answers; failures surface as exceptions
        // caught in subscribe.
        val updateResponse: BookUpdateResp = ContactManager.evsatroService
            .postUpdate(ContactManager.token, ContactManager.userProfileId, book, updateBody)
            .blockingGetUnwrap()
        Logger.main().i(TAG, "sendUpdate> success. UpdateId= ${updateResponse.updateId}")

        ContactManager.prefs.lastBackupLocalDate = System.currentTimeMillis()
        // Backup completed
        emitter.onComplete()

        // These steps run after onComplete on the same thread, so the subscriber already sees
        // success while the backup directory is handled and the next backup is scheduled.
        updatesStorage.dirToStory("backup")

        ContactManager.prefs.lastBackupStartDate = System.currentTimeMillis()
        ContactManager.plannedBackupProcessor.scheduleNextBackup()
    }

    private fun checkBook(): String {
        return BooksRepository().checkBook().blockingGetUnwrap()
    }

    private fun isCancelled(): Boolean {
        if (emitter.isDisposed) {
            Logger.main().i(TAG, "task cancelled")
            return true
        }
        return false
    }

    /**
     * The default of -1 stands for no measurable fraction; only COLLECTING passes a real value.
     */
    private fun notifyProgress(step: BackupProcessor.BackupStep, progress: Float = -1f) {
        emitter.onNext(BackupProcessor.BackupState.Processing(step, progress))
    }

    companion object {
        private const val TAG = "CnBackupOnSubs"

        internal val PERMISSIONS = listOf(Manifest.permission.READ_CONTACTS)
    }
}
