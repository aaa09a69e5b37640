/*
 * Provides a Single source that loads the current book, downloads its card data to a local file,
 * parses it and emits only the cards marked deleted. subscribe first checks the roaming policy and
 * connectivity. It then creates an InterruptedController whose flag follows the emitter's
 * disposal, so the download can stop when the subscriber disposes. fetchContacts runs blocking
 * steps one after another on the subscribing thread and checks for cancellation after each step.
 * Once disposed, it returns without emitting anything.
 */
package com.evsatro.cloudikecontacts.core.recover

import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikecontacts.core.data.internaldto.BookContactCardDto
import com.evsatro.cloudikecontacts.core.repositories.BooksRepository
import com.evsatro.cloudikecontacts.core.tools.BookCardsParser
import com.evsatro.cloudikecontacts.core.tools.InternalDownloader
import com.evsatro.cloudikecontacts.core.tools.InterruptedController
import com.evsatro.cloudikecontacts.core.tools.UpdatesStorage
import com.evsatro.cloudikecontacts.rest.blockingGetUnwrap
import com.evsatro.cloudikecontacts.util.isInRoaming
import com.evsatro.cloudikecontacts.util.isNetworkConnected
import com.evsatro.cloudikelog.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.io.File
import java.net.UnknownHostException

internal class FetchDeletedContactsOnSubs : SingleOnSubscribe<List<ContactItem>> {

    companion object {
        private const val TAG = "CnFetchContacts"
    }

    private lateinit var interruptedController: InterruptedController
    /**
     * Set at the start of subscribe and read by every later step and by the interrupt flag, so no
     * method may run before subscribe.
     */
    private lateinit var emitter: SingleEmitter<List<ContactItem>>

    override fun subscribe(e: SingleEmitter<List<ContactItem>>) {
        Logger.main().v(TAG, "Start reading deleted contacts from backend")
        emitter = e
        // The roaming check runs before the connectivity check, so a roaming device that is also
        // offline gets DeviceInRoamingException, not UnknownHostException.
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
            fetchContacts()
        } catch (e: Exception) {
            Logger.main().e(TAG, "Fetch deleted contacts error", e)
            // Once the subscriber has disposed, an exception caused by the cancellation is logged
            // only and is not forwarded.
            if (isCancelled()) {
                return
            }
            emitter.onError(e)
        }
    }

    private fun fetchContacts() {
        // Blocks this thread until the book is loaded; a failure here is thrown and lands in
        // subscribe's catch.
        val book = BooksRepository().getBook(BooksRepository.currentBookId).blockingGetUnwrap()
        if (isCancelled()) {
            // stop
            return
        }
        // When there are no deleted cards, this succeeds with an empty list and skips the download
        // entirely.
        if (book.deletedCardsCount == 0) {
            Logger.main().v(TAG, "No deleted contacts in book")
            // no recover needed
            emitter.onSuccess(emptyList())
            return
        }
        val cardsUrl = book.links?.data?.href
        // Covers a missing links or data chain as well as an empty href.
        if (cardsUrl.isNullOrEmpty()) {
            emitter.onError(IllegalStateException("Cards data not found!"))
            return
        }
        val file = UpdatesStorage.prepareFile(UpdatesStorage.FileType.Download, "recover")
        // download() gets the interrupt flag, so a false result may come from disposal.
        // Cancellation is checked first so that case is not reported as a failure.
        val success = InternalDownloader(cardsUrl, file.path, interruptedController).download()
        if (isCancelled()) {
            // stop
            return
        }
        if (success) {
            Logger.main().i(TAG, "downloadCards> success")
        } else {
            // download error
            emitter.onError(IllegalStateException("Download cards for recover failed!"))
            return
        }
        val allCards = parseCards(file)
        if (isCancelled()) {
            // stop
            return
        }
        val deletedContacts = filterCards(allCards)
        if (isCancelled()) {
            // stop
            return
        }
        emitter.onSuccess(deletedContacts)
    }

    private fun parseCards(file: File): List<BookContactCardDto> {
        return BookCardsParser(file).parseCards()
    }

    private fun filterCards(allCards: List<BookContactCardDto>): List<ContactItem> {
        val deleted: MutableList<ContactItem> = mutableListOf()
        allCards.forEach {
            // A card counts as deleted only when its deleted field is non-null and non-empty; null
            // or "" leaves it out.
            if (!it.bookCard.deleted.isNullOrEmpty()) {
                val card = it.bookCard.card
                // Each result is a copy of the card made with the entry's hash as the copy
                // argument, not the parsed card instance itself.
                deleted.add(card.copy(it.hash))
            }
        }
        Logger.main().i(TAG, "filterCards> deleted: ${deleted.size} / ${allCards.size}")
        return deleted
    }

    private fun isCancelled(): Boolean {
        if (emitter.isDisposed) {
            Logger.main().i(TAG, "task cancelled")
            return true
        }
        return false
    }

}
