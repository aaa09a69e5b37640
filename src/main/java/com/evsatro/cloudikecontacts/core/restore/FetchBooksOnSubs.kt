/*
 * Reads the user's whole list of books from the backend page by page, blocking the subscribing
 * thread, and emits them as one list through a Single. It fails at once with UnknownHostException
 * when there is no network. Paging stops at the first empty page or once the subscriber disposes,
 * and onSuccess then receives whatever was collected so far.
 */
package com.evsatro.cloudikecontacts.core.restore

import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.evsatro.cloudikecontacts.rest.blockingGetUnwrap
import com.evsatro.cloudikecontacts.rest.dto.toBookItem
import com.evsatro.cloudikecontacts.rest.withRetry
import com.evsatro.cloudikecontacts.util.isNetworkConnected
import com.evsatro.cloudikelog.Logger
import java.net.UnknownHostException
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class FetchBooksOnSubs : SingleOnSubscribe<List<BookItem>> {
    companion object {
        private const val TAG = "CnFetchBooks"
        private const val BOOKS_PAGE_SIZE = 100
    }

    override fun subscribe(emitter: SingleEmitter<List<BookItem>>) {
        Logger.main().v(TAG, "Start reading books from backend")

        if (!isNetworkConnected(ContactManager.context)) {
            Logger.main().w(TAG, "break. Reason: no connection!")
            emitter.onError(UnknownHostException())
            return
        }

        val items = mutableListOf<BookItem>()
        var page = 0

        // The offset is BOOKS_PAGE_SIZE times page, and page is incremented after use, so the
        // first request asks for offset 0, the second for 100 and the third for 200.
        while (true) {
            val result = ContactManager.evsatroService
                .getBooks(ContactManager.token, ContactManager.userProfileId, BOOKS_PAGE_SIZE * page++, BOOKS_PAGE_SIZE)
                .withRetry()
                .blockingGetUnwrap()

            if (emitter.isDisposed) {
                Logger.main().v(TAG, "Reading of books cancelled")
                break
            }

            val books = result.embedded.books
            if (books.isEmpty()) break

            items += books.map { it.toBookItem() }
        }
        Logger.main().v(TAG, "Total ${items.size} books read from backend")

        emitter.onSuccess(items)
    }
}
