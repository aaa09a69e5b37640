/*
 * Provides an Observable that restores the given contacts. It writes them into the device
 * contacts, builds an update file with mode "intersect" and no cards, uploads it to the book, then
 * polls until the server reports the update done. Processing states go out for the ADDING,
 * COLLECTING, UPLOADING and PROCESSING steps, and onComplete follows only on success. subscribe
 * checks the WRITE_CONTACTS permission, the roaming policy and connectivity before any work
 * starts. The emitter's disposal is the only cancellation signal. ContactsCreator and saveUpdate
 * see it through the InterruptedController, and recover and the polling delay check it directly,
 * returning without a terminal event once it is set.
 */
package com.evsatro.cloudikecontacts.core.recover

import android.Manifest
import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikecontacts.core.repositories.BooksRepository
import com.evsatro.cloudikecontacts.core.tools.ContactsCreator
import com.evsatro.cloudikecontacts.core.tools.InterruptedController
import com.evsatro.cloudikecontacts.core.tools.ProgressObserver
import com.evsatro.cloudikecontacts.core.tools.UpdatesStorage
import com.evsatro.cloudikecontacts.core.uploader.RequestProgressBody
import com.evsatro.cloudikecontacts.rest.blockingGetUnwrap
import com.evsatro.cloudikecontacts.rest.dto.BookNewUpdate
import com.evsatro.cloudikecontacts.util.checkPermissions
import com.evsatro.cloudikecontacts.util.isInRoaming
import com.evsatro.cloudikecontacts.util.isNetworkConnected
import com.evsatro.cloudikelog.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import okhttp3.MediaType.Companion.toMediaType
import java.net.UnknownHostException

class RecoverOnSubs(private val contactList: List<ContactItem>) :
    ObservableOnSubscribe<RecoverProcessor.RecoverState> {

    companion object {
        private const val TAG = "CnRecoverOnSubs"

        /**
         * Used both for the check and inside PermissionsNotGrantedException, so callers learn
         * which permission was missing.
         */
        internal val PERMISSIONS = listOf(
            Manifest.permission.WRITE_CONTACTS
        )

    }

    private lateinit var emitter: ObservableEmitter<RecoverProcessor.RecoverState>
    private lateinit var interruptedController: InterruptedController
    /**
     * Holds the subscription to the creator's progress only while createContacts runs.
     */
    private val disposable = CompositeDisposable()

    override fun subscribe(e: ObservableEmitter<RecoverProcessor.RecoverState>) {
        Logger.main().v(TAG, "Starting recover contacts: ${contactList.size}")
        emitter = e

        if (!checkPermissions(ContactManager.context, PERMISSIONS)) {
            Logger.main().w(TAG, "Permission denied, finished: ${PERMISSIONS}")
            emitter.onError(PermissionsNotGrantedException(PERMISSIONS, "Permission denied"))
            return
        }

        if (!ContactManager.allowNetworkUsageInRoaming && isInRoaming()) {
            Logger.main().w(TAG, "break. Reason: device in roaming!")
            emitter.onError(DeviceInRoamingException())
            return
        }

        if (!isNetworkConnected(ContactManager.context)) {
            Logger.main().w(TAG, "break. Reason: no connection!")
            emitter.onError(UnknownHostException())
            return
        }
        interruptedController = object : InterruptedController {
            override val isInterrupted: Boolean get() {
                return emitter.isDisposed
            }
        }
        try {
            recover()
        } catch (e: Exception) {
            Logger.main().e(TAG, "Recover error", e)
            if (isCancelled()) {
                return
            }
            emitter.onError(e)
        }
    }

    /**
     * -1f is the default for steps with no fractional progress, as used for UPLOADING and
     * PROCESSING below.
     */
    private fun notifyProgress(step: RecoverProcessor.RecoverStep, progress: Float = -1f) {
        emitter.onNext(RecoverProcessor.RecoverState.Processing(step, progress))
    }

    private fun recover() {
        notifyProgress(RecoverProcessor.RecoverStep.ADDING, 0f)
        val creator = ContactsCreator(ContactManager.context, interruptedController)
        // Forwards every progress value from the creator as an ADDING state on this emitter.
        disposable += creator.progress.subscribeBy(
            onNext = { notifyProgress(RecoverProcessor.RecoverStep.ADDING, it) },
        )
        val isOk = creator.createContacts(contactList)
        // clear() drops the progress subscription, so no ADDING states are emitted after this
        // point.
        disposable.clear()
        if (isCancelled()) {
            // stop
            return
        }
        Logger.main().i(TAG, "create contacts completed, result= $isOk")
        if (!isOk) {
            // create contacts error
            emitter.onError(IllegalStateException("Create contacts failed!"))
            return
        }
        val updateFile = UpdatesStorage.prepareFile(UpdatesStorage.FileType.Update, "recover")
        // The update has mode "intersect" and an empty card list; only this object is saved and
        // uploaded.
        val update = BookNewUpdate(
            mode = "intersect",
            cards = listOf()
        )
        // Writes the update to updateFile, checking the interrupt flag and reporting COLLECTING
        // progress as it goes.
        update.saveUpdate(updateFile, interruptedController) { notifyProgress(RecoverProcessor.RecoverStep.COLLECTING, it) }
        // The body sends the whole file starting at offset 0. Progress is tracked from 0 to the
        // file's length at this moment, so the file must be fully written before this line.
        val requestBody = RequestProgressBody(
            "application/offset+octet-stream".toMediaType(),
            updateFile,
            0L,
            ProgressObserver(
                0,
                updateFile.length(),
                TAG
            )
        )
        val bookId = checkBook()
        if (isCancelled()) {
            return
        }
        notifyProgress(RecoverProcessor.RecoverStep.UPLOADING)
        // Blocking upload; an error is thrown into subscribe's catch and is forwarded unless the
        // emitter is disposed.
        val updateResp = ContactManager.evsatroService.postUpdate(
            ContactManager.token,
            ContactManager.userProfileId,
            bookId,
            requestBody
        ).blockingGetUnwrap()
        Logger.main().i(TAG, "sendUpdate> success. UpdateId= ${updateResp.updateId}")
        if (isCancelled()) {
            // stop
            return
        }
        notifyProgress(RecoverProcessor.RecoverStep.PROCESSING)
        Logger.main().i(TAG, "waitForApplyUpdate> id= ${updateResp.updateId}")
        val success = waitForApplyUpdate(updateResp.updateId)
        if (isCancelled()) {
            // stop
            return
        }
        if (success) {
            Logger.main().i(TAG, "waitForApplyUpdate> success")
        } else {
            // update error
            emitter.onError(IllegalStateException("Update error"))
            return
        }
        Logger.main().v(TAG, "Recovering contacts finished")
        // Runs only after the server reports success, so a failed or cancelled recover never
        // reaches it.
        UpdatesStorage.dirToStory("recover")
        emitter.onComplete()
    }

    private fun checkBook(): String {
        return BooksRepository().checkBook().blockingGetUnwrap()
    }

    /**
     * Waits 5 seconds before every poll, including the first, and has no attempt limit. It stops
     * only on disposal (false) or when the update is done. For example, done with status 200
     * returns true, while done with status 500 returns false and recover emits "Update error".
     */
    private fun waitForApplyUpdate(updateId: String): Boolean {
        do {
            if (waitForSeconds(5)) {
                // cancelled while waiting
                return false
            }
            val updateResp = ContactManager.evsatroService.getUpdate(
                ContactManager.token,
                ContactManager.userProfileId,
                BooksRepository.currentBookId,
                updateId
            ).blockingGetUnwrap()
            Logger.main().i(
                TAG,
                "waitForApplyUpdate> state= ${updateResp.state}, status= ${updateResp.result.status}"
            )
            val isDone = updateResp.isDone()
            // Success needs both a done state and status 200; status is never consulted while the
            // update is still in progress.
            val isSuccess = updateResp.isDone() && updateResp.result.status == 200
            if (isCancelled()) {
                // stop
                return false
            }
            if (isDone) {
                return isSuccess
            }
        } while (true)
    }

    private fun isCancelled(): Boolean {
        if (emitter.isDisposed) {
            Logger.main().i(TAG, "task cancelled")
            return true
        }
        return false
    }

    /**
     * The range 0..seconds*100 is inclusive: for 5 seconds that is 501 sleeps of 10 ms, about 5.01
     * s plus overhead. Disposal is noticed within about 10 ms. The return value is true when
     * cancelled, not when the wait finished.
     */
    private fun waitForSeconds(seconds: Long): Boolean {
        for (i in 0..seconds * 100) {
            Thread.sleep(10)
            if (emitter.isDisposed) {
                Logger.main().v(TAG, "Cancel detected while sleeping for delay")
                return true
            }
        }
        return false
    }

}
