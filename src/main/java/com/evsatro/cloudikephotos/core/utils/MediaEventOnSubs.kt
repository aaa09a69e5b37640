/*
 * Turns media changes into an Observable of Unit ticks. Each subscription registers a broadcast
 * receiver for media-scanner-finished and media-mounted, plus a content observer on the external
 * image and video URIs. Both push Unit into the emitter. The ticks carry no data, so subscribers
 * only learn that the media may have changed and must query for details themselves. The
 * cancellable set on the emitter undoes both registrations when the subscriber disposes.
 */
package com.evsatro.cloudikephotos.core.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Handler
import android.provider.MediaStore
import com.evsatro.cloudikelog.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class MediaEventOnSubs(private val context: Context): ObservableOnSubscribe<Unit> {

    private lateinit var emitter: ObservableEmitter<Unit>
    private lateinit var broadcastReceiver: MediaScannerBroadcastReceiver
    private lateinit var contentObserver: MediaContentObserver

    override fun subscribe(emitter: ObservableEmitter<Unit>) {
        // serialize() makes calls to onNext from the receiver and the observer arrive one at a
        // time, even if they happen concurrently.
        this.emitter = emitter.serialize()

        broadcastReceiver = MediaScannerBroadcastReceiver()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        context.registerReceiver(broadcastReceiver, filter)
        Logger.main().v(TAG, "Registered")

        // A null Handler means onChange is not posted to a looper and runs on whichever thread
        // delivers the notification.
        contentObserver = MediaContentObserver(null)
        context.contentResolver.let {
            // Passing true also reports changes to individual item URIs beneath each collection
            // URI.
            it.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver)
            it.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver)
        }

        // Unregister the receiver and the observer when the subscription is cancelled
        emitter.setCancellable {
            context.unregisterReceiver(broadcastReceiver)
            context.contentResolver.unregisterContentObserver(contentObserver)
            Logger.main().v(TAG, "Unregistered")
        }
    }

    inner class MediaScannerBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A callback already under way can arrive after cancellation, so events after disposal
            // are dropped rather than emitted.
            if (emitter.isDisposed) return
            Logger.main().d(TAG, "Received media scanner broadcast event: $intent")
            emitter.onNext(Unit)
        }
    }

    inner class MediaContentObserver(handler: Handler?) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            if (emitter.isDisposed) return
            Logger.main().d(TAG, "Received media store changed event")
            emitter.onNext(Unit)
        }
    }

    companion object {
        private const val TAG = "MediaEventOnSubs"
    }
}
