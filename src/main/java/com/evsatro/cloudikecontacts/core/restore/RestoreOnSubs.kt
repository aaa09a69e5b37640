/*
 * Restores the given books into the device contacts in one blocking Observable run that emits
 * RestoreState progress. After permission, roaming and connectivity checks, restore() writes a
 * union update listing the books' self links to a file and uploads it to the user's book. It then
 * polls the backend until the update is applied, downloads the resulting cards file, and passes
 * the parsed cards through a filter into ContactsCreator. Every stage checks for disposal between
 * blocking calls, and emitter and interruptedController must be set in subscribe before restore()
 * runs.
 */
package com.evsatro.cloudikecontacts.core.restore

import android.Manifest
import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikecontacts.core.data.internaldto.BookContactCardDto
import com.evsatro.cloudikecontacts.core.repositories.BooksRepository
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor.RestoreState
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor.RestoreStep
import com.evsatro.cloudikecontacts.core.tools.ContactParserOnSub
import com.evsatro.cloudikecontacts.core.tools.ContactsCreator
import com.evsatro.cloudikecontacts.core.tools.DateTools
import com.evsatro.cloudikecontacts.core.tools.InternalDownloader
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
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.internal.operators.observable.ObservableCreate
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import java.net.UnknownHostException
import okhttp3.MediaType.Companion.toMediaType

/**
 * Only the links.self values of bookList are used; items without a self link are dropped.
 */
internal class RestoreOnSubs(
    private val bookList: List<BookItem>
) : ObservableOnSubscribe<RestoreState> {
    companion object {
        private const val TAG = "CnRestoreOnSubs"
        internal val PERMISSIONS = listOf(
            Manifest.permission.WRITE_CONTACTS
        )
    }

    /**
     * Holds the creator-progress and parser subscriptions of one restore; it is cleared at the end
     * of restore().
     */
    private val disposable = CompositeDisposable()
    private lateinit var emitter: ObservableEmitter<RestoreState>
    /**
     * Assigned in subscribe only after every precondition check passes; restore() reads it, so
     * restore() must not run before subscribe sets it.
     */
    private lateinit var interruptedController: InterruptedController

    override fun subscribe(e: ObservableEmitter<RestoreState>) {
        Logger.main().v(TAG, "Starting restore from books: $bookList")
        emitter = e

        if (!checkPermissions(ContactManager.context, PERMISSIONS)) {
            Logger.main().w(TAG, "Permission denied, finished: $PERMISSIONS")
            emitter.onError(PermissionsNotGrantedException(PERMISSIONS, "Permission denied"))
            return
        }

        // Roaming blocks the restore only when network use in roaming is not allowed; each check
        // returns early with an error, so no work starts.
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
        // isInterrupted mirrors emitter.isDisposed, so the update writer, the downloader and
        // ContactsCreator can notice cancellation without holding the emitter.
        interruptedController = object : InterruptedController {
            override val isInterrupted: Boolean get() = emitter.isDisposed
        }
        try {
            restore()
        } catch (t: Throwable) {
            Logger.main().e(TAG, "Restore error", t)
            // After disposal the failure is only logged, because nothing downstream is listening
            // any more.
            if (isCancelled()) return
            emitter.onError(t)
        }
    }

    private fun checkBook(): String = BooksRepository().checkBook().blockingGetUnwrap()

    /**
     * Turns one parsed batch into the cards to create. Cards marked deleted, and cards whose
     * updated stamp equals the update's createdAt, are skipped and each skip calls onSkipped; the
     * remaining cards are copied with the DTO's hash set on the card.
     */
    private fun filterCardsForRestore(
        list: List<BookContactCardDto>,
        resp: BookUpdateResp,
        onSkipped: () -> Unit
    ): List<ContactItem> {
        Logger.main().i(TAG, "filterCards> update created: ${resp.createdAt}")
        return list.mapNotNull {
            if (!it.bookCard.deleted.isNullOrEmpty()) {
                onSkipped()
                Logger.main().i(TAG, "filterCards> skip: deleted. Hash: ${it.hash}. Card: ${it.bookCard.card.shortDescription()}")
                null
            } else if (it.bookCard.updated == resp.createdAt) {
                onSkipped()
                Logger.main().i(TAG, "filterCards> skip: exist. Hash: ${it.hash}. Card: ${it.bookCard.card.shortDescription()}")
                null
            } else {
                Logger.main().i(TAG, "filterCards> needRestore. Hash: ${it.hash}. Card: ${it.bookCard.card.shortDescription()}")
                it.bookCard.card.copy(hash = it.hash)
            }
        }.also {
            Logger.main().i(TAG, "filterCards> need restore: ${it.size} / ${list.size}")
        }
    }


    private fun isCancelled(): Boolean {
        if (emitter.isDisposed) {
            Logger.main().i(TAG, "task cancelled")
            return true
        }
        return false
    }

    /**
     * A progress of -1 is the default for steps that report no fraction, such as UPLOADING and
     * PROCESSING.
     */
    private fun notifyProgress(
        step: RestoreStep,
        progress: Float = -1f
    ) {
        emitter.onNext(RestoreState.Processing(step, progress))
    }

    private fun restore() {
        /** collecting links of the books to restore */
        notifyProgress(RestoreStep.COLLECTING, 0f)
        // An empty bookList, or books without self links, produce an update whose books list is
        // empty.
        val updatesList = bookList
            .mapNotNull { it.links?.self }
        // The update file is written through saveUpdate, which reports progress under COLLECTING
        // and can be stopped through interruptedController.
        val updateFile = UpdatesStorage.prepareFile(UpdatesStorage.FileType.Update, "restore")
        BookNewUpdate(
            mode = "union",
            cards = emptyList(),
            books = updatesList
        ).saveUpdate(
            updateFile, interruptedController
        ) { progress ->
            notifyProgress(RestoreStep.COLLECTING, progress)
        }

        /** sending update to server */
        val body = RequestProgressBody(
            "application/offset+octet-stream".toMediaType(),
            updateFile,
            0L,
            ProgressObserver(0L, updateFile.length(), TAG)
        )
        // Each blocking call below is bracketed by isCancelled checks, so a disposed run returns
        // quietly instead of uploading or emitting.
        if (isCancelled()) return
        val idBook = checkBook()
        if (isCancelled()) return
        notifyProgress(RestoreStep.UPLOADING)
        val updateResult = ContactManager.run {
            evsatroService.postUpdate(token, userProfileId, idBook, body).blockingGetUnwrap()
        }
        // updateResult is used twice: its updateId drives the polling, and its createdAt is used
        // later to filter the downloaded cards.
        val updateId = updateResult.updateId
        Logger.main().i(TAG, "sendUpdate> success. UpdateId= $updateId")
        if (isCancelled()) return

        /** waiting backend apply update */
        notifyProgress(RestoreStep.PROCESSING)
        Logger.main().i(TAG, "waitForApplyUpdate> id= $updateId")
        // Returns false both when the backend fails and when the run is cancelled, so the
        // cancellation check must come before false is treated as an error.
        val isSuccess = waitForApplyUpdate(updateId)
        if (isCancelled()) return
        if (!isSuccess) {
            emitter.onError(IllegalStateException("Update error"))
            return
        }
        Logger.main().i(TAG, "waitForApplyUpdate> success")

        /** downloading actual cards diff for restore */
        notifyProgress(RestoreStep.DOWNLOADING)
        val bookInfoResult = BooksRepository()
            .getBook(BooksRepository.currentBookId)
            .blockingGetUnwrap()
        // The book's cardsUpdatedAt is stored as the last remote backup time; a date that cannot
        // be converted stores 0.
        ContactManager.prefs.lastBackupRemoteDate = DateTools.bookDateToMillis(bookInfoResult.cardsUpdatedAt) ?: 0L
        val downloadLink: String? = bookInfoResult.links?.data?.href
        // Without a data link there is nothing to download, so the run fails instead of restoring
        // an empty set.
        if (downloadLink.isNullOrEmpty()) {
            emitter.onError(IllegalStateException("Cards data not found!"))
            return
        }

        val cardsFile = UpdatesStorage.prepareFile(UpdatesStorage.FileType.Download, "restore")
        val cardsDownloader = InternalDownloader(downloadLink, cardsFile.path, interruptedController)
        val isDownloaded = cardsDownloader.download()
        if (isCancelled()) return
        if (!isDownloaded) {
            emitter.onError(IllegalStateException("Download cards for restore failed!"))
            return
        }
        Logger.main().i(TAG, "downloadCards> success")

        /** creating contacts from cards diff */
        val totalContacts = (bookInfoResult.cardsCount + bookInfoResult.deletedCardsCount)
        // The progress fraction is processedSize / totalContacts, and totalContacts includes
        // deleted cards because skipped cards are counted too. With 200 cards and 40 deleted
        // cards, 60 counted cards give 60/240 = 0.25.
        var processedSize = 0F
        var systemContactProgressPercent = 0F

        // counts one more processed card and reports the overall adding progress
        fun emitProgress() {
            processedSize++
            systemContactProgressPercent = processedSize / totalContacts
            notifyProgress(RestoreStep.ADDING, systemContactProgressPercent)
        }

        val contactsCreator = ContactsCreator(ContactManager.context, interruptedController)
        // Each onNext from the creator's progress stream adds one to the count, in the same way as
        // each card that is filtered out.
        disposable += contactsCreator.progress.subscribeBy(onNext = { emitProgress() })
        notifyProgress(RestoreStep.ADDING, 0F)
        val cardsParser = ContactParserOnSub(cardsFile)
        // Each batch of parsed cards is filtered and passed to ContactsCreator. Parser errors and
        // completion are forwarded to the emitter, and either one ends the Observable.
        disposable +=
            ObservableCreate(cardsParser).subscribeBy(
                onError = { t ->
                    emitter.onError(t)
                    Logger.main().e("BookNewUpdate", "The process of fetching the contact failed", t)
                },
                onComplete = {
                    emitter.onComplete()
                    notifyProgress(RestoreStep.ADDING, 1F)
                    Logger.main().v("BookNewUpdate", "Contact fetch process completed")
                }
            ) { cards ->
                val filteredCards = filterCardsForRestore(cards, updateResult) {
                    emitProgress()
                }
                // Cards are not created once the emitter is disposed, even though the current
                // batch has already been parsed and filtered.
                if (!isCancelled()) contactsCreator.createContacts(filteredCards)
            }
        // These two lines run as soon as subscribeBy returns. clear disposes both subscriptions,
        // so after it, parser and creator-progress events no longer reach the emitter.
        UpdatesStorage.dirToStory("restore")
        disposable.clear()
    }

    /**
     * Polls the update status every five seconds until the backend reports it done. It returns
     * true only when the update is done with result status 200, and false on any other status or
     * on cancellation during the wait or after a request.
     */
    private fun waitForApplyUpdate(updateId: String): Boolean {
        while (true) {
            if (waitForSeconds(5)) return false
            val response = ContactManager.run {
                evsatroService.getUpdate(token, userProfileId, BooksRepository.currentBookId, updateId)
                    .blockingGetUnwrap()
            }
            Logger.main().i(TAG, "waitForApplyUpdate> state= ${response.state}, status= ${response.result.status}")
            val done = response.isDone()
            val success = response.isDone() && (response.result.status == 200)
            if (isCancelled()) return false
            if (done) return success
        }
    }

    private fun waitForSeconds(seconds: Long): Boolean {
        // The inclusive range 0..500 gives 501 sleeps of 10 ms, about 5.01 s in all, and disposal
        // is checked after each sleep, so cancellation is noticed within about 10 ms.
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
