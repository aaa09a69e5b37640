package com.evsatro.cloudikecontacts.core.repositories

import android.os.Build
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.rest.dto.BookCreateReq
import com.evsatro.cloudikecontacts.rest.dto.BookDto
import com.evsatro.cloudikecontacts.rest.withRetry
import com.evsatro.cloudikelog.Logger
import io.reactivex.Single
import retrofit2.HttpException
import java.net.HttpURLConnection

/**
 * The backend book of this device: its id is the device id, so every device backs up into a book
 * of its own.
 */
internal class BooksRepository {

    companion object {
        private const val TAG = "CnBooksRepo"

        val currentBookId: String
            get() = ContactManager.deviceId
    }

    fun getBook(bookId: String): Single<BookDto> =
        ContactManager.evsatroService
            .getBook(ContactManager.token, ContactManager.userProfileId, bookId)
            .withRetry()

    /**
     * Gives the id of this device's book, creating the book when the backend has none (404).
     */
    fun checkBook(): Single<String> =
        getBook(currentBookId)
            .map { it.id }
            .onErrorResumeNext { t: Throwable ->
                if (t is HttpException && t.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    Logger.main().i(TAG, "checkBook> no book, creating $currentBookId")
                    ContactManager.evsatroService
                        .createBook(ContactManager.token, ContactManager.userProfileId, BookCreateReq(currentBookId, Build.MODEL))
                        .withRetry()
                        .map { it.id }
                } else {
                    Single.error(t)
                }
            }
}
