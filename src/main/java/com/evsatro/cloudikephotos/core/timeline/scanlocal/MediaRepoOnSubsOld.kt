/*
 * Emits the rows under one media URI page by page, like the API 30 source. Here the limit and
 * offset are appended to the sort-order string instead of being passed as query arguments. Each
 * cursor goes through notifySubscribers, and the loop stops when it returns false.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.content.ContentResolver
import android.database.Cursor
import android.os.CancellationSignal
import com.evsatro.cloudikelog.Logger
import io.reactivex.ObservableEmitter

internal class MediaRepoOnSubsOld(
    private val contentResolver: ContentResolver,
    private val projection: Array<String>,
    private val mediaTypeContainer: LocalMediaTypeContainer,
) : MediaRepoOnSubs() {
    private companion object {
        const val TAG = "PhMediaStoreOld"
    }

    override fun subscribe(emitter: ObservableEmitter<Cursor>) {
        val signal = CancellationSignal()
        // Disposing the stream cancels the signal passed to each query.
        emitter.setCancellable { signal.cancel() }
        var queryOffset = 0
        var hasData = true
        while (hasData) {
            // Appended after the sort clause, so the second page sends "datetaken DESC LIMIT 100
            // OFFSET 100".
            val queryArgs = " LIMIT $QUERY_PAGE_SIZE OFFSET $queryOffset"
            val cursor = mediaTypeContainer.mediaUri.let { uri ->
                contentResolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    "datetaken DESC" + queryArgs,
                    signal
                )
            }
            Logger.main().v(TAG, "${cursor?.count} row read")
            // A null cursor adds nothing to the offset; notifySubscribers then completes the
            // stream.
            queryOffset += cursor?.count ?: 0
            hasData = cursor.use {
                notifySubscribers(
                    it,
                    emitter,
                )
            }
        }
        Logger.main().v(TAG, "Total $queryOffset rows read")
    }
}
