/*
 * Base for the paged MediaStore sources. It fixes the page size and provides the step that emits
 * one cursor and tells the page loop whether to fetch another page.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.database.Cursor
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal abstract class MediaRepoOnSubs : ObservableOnSubscribe<Cursor> {
    companion object {
        const val QUERY_PAGE_SIZE = 100
    }

    /**
     * Returns true only when a non-empty cursor was emitted and the subscriber is still live
     * afterwards. A null or empty cursor completes the stream and returns false. A non-empty
     * cursor arriving after disposal is not emitted, and false is returned without completing.
     */
    fun notifySubscribers(cursor: Cursor?, emitter: ObservableEmitter<Cursor>) =
        if (cursor != null && cursor.getCount() > 0) {
            if (!emitter.isDisposed) {
                emitter.onNext(cursor)
                !emitter.isDisposed
            } else false
        } else {
            emitter.onComplete()
            false
        }
}
