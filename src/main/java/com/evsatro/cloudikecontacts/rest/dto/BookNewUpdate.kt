/*
 * Holds a contact-book update request and streams it into a UTF-8 JSON file, so the whole card
 * list never has to be built in memory. saveUpdate writes version, mode and books first, then
 * opens the cards array and subscribes to a loader built from the interrupt controller. Each batch
 * the loader emits is written with Gson straight into the open JsonWriter, and the loader's
 * progress values are sent to the callback. The cards property itself is never read while saving.
 */
package com.evsatro.cloudikecontacts.rest.dto

import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikecontacts.core.tools.ContactsLoaderOnSubs
import com.evsatro.cloudikecontacts.core.tools.InterruptedController
import com.evsatro.cloudikelog.Logger
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonWriter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.internal.operators.observable.ObservableCreate
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

/**
 * Gson field names match the keys that saveUpdate writes; version defaults to 2, and a null books
 * list is written as an empty array.
 */
data class BookNewUpdate(
    @SerializedName("version")
    val version: Int = 2,
    @SerializedName("mode")
    val mode: String,               // MODE_UNION or MODE_INTERSECT
    @SerializedName("cards")
    val cards: List<ContactItem>,
    @SerializedName("books")
    val books: List<String>? = null
) {

    companion object {
        const val TAG = "BookNewUpdate"

        /**
         * Written verbatim as the mode value.
         */
        const val MODE_UNION = "union"

        const val MODE_INTERSECT = "intersect"

    }

    // Streams the update as JSON into the file, writing the cards as the loader emits them
    fun saveUpdate(file: File, interruptedController: InterruptedController, progress: (Float) -> Unit) {
        val gson = GsonBuilder().create()
        val compositeDisposable = CompositeDisposable()
        val subs = ContactsLoaderOnSubs(interruptedController)
        // onError sets this so the error can be thrown outside the callback, where it leaves use
        // and closes the writer.
        var loadError: Throwable? = null
        // FileOutputStream replaces any existing content of the file, and the charset is fixed to
        // UTF-8.
        JsonWriter(OutputStreamWriter(FileOutputStream(file), "UTF-8")).use { jw ->
            compositeDisposable += subs.progress.subscribeBy { progress(it) }
            jw.beginObject()
                .name("version").value(version)
                .name("mode").value(mode)
                .name("books").beginArray().apply { books?.forEach { value(it) } }.endArray()
                .name("cards").beginArray().apply {
                    // endArray runs as soon as subscribeBy returns, so only cards emitted during
                    // that call land inside the array. An error is logged and rethrown, leaving the
                    // file unfinished.
                    compositeDisposable += ObservableCreate(subs)
                        .subscribeBy(
                            onNext = {
                                it.forEach { contactItem ->
                                    gson.toJson(contactItem, ContactItem::class.java, this)
                                }
                            },
                            onError = {
                                loadError = it
                                Logger.main().e(TAG, "The process of fetching the contact failed", it)
                            },
                            onComplete = {
                                Logger.main().v(TAG, "Contact fetch process completed")
                            }
                        )
                    loadError?.let { throw it }
                }.endArray()
                .endObject()
                .close()
        }
    }
}
