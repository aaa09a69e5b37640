/*
 * Emits the rows under one media URI as cursors of at most QUERY_PAGE_SIZE rows, newest taken
 * first, passing limit, offset and sort order as Bundle query arguments on API 30 and later. Each
 * pass advances the offset by the rows received and repeats until notifySubscribers returns false.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.content.ContentResolver
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import androidx.annotation.RequiresApi
import com.evsatro.cloudikelog.Logger
import io.reactivex.ObservableEmitter

@RequiresApi(Build.VERSION_CODES.R)
internal class MediaRepoOnSubs30(
    private val contentResolver: ContentResolver,
    private val projection: Array<String>,
    private val mediaTypeContainer: LocalMediaTypeContainer,
) : MediaRepoOnSubs() {
    private companion object {
        const val TAG = "PhMediaStore30"
    }

    override fun subscribe(emitter: ObservableEmitter<Cursor>) {
        val signal = CancellationSignal()
        // Disposing the stream cancels the signal, which is also passed to query so an in-flight
        // query can be aborted.
        emitter.setCancellable { signal.cancel() }
        var queryOffset = 0
        var hasData = true
        val queryArgs = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "datetaken DESC")
            putInt(ContentResolver.QUERY_ARG_LIMIT, QUERY_PAGE_SIZE)
        }
        while (hasData) {
            // The Bundle is reused and only the offset changes; after a full first page of 100
            // rows, the second query uses offset 100.
            queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, queryOffset)
            val cursor = mediaTypeContainer.mediaUri.let { uri ->
                contentResolver.query(
                    uri,
                    projection,
                    queryArgs,
                    signal
                )
            }
            Logger.main().v(TAG, "${cursor?.count} row read")
            queryOffset += cursor?.count ?: 0
            // use closes the cursor once notifySubscribers returns. A null cursor makes
            // notifySubscribers complete the stream and return false, which ends the loop.
            hasData = cursor.use {
                notifySubscribers(it, emitter)
            }
        }
        Logger.main().v(TAG, "Total $queryOffset rows read")
    }
}
