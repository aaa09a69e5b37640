/*
 * Runs one of several deferred actions picked by kind, casting target and argument to the types
 * that branch expects, so a single Runnable type can carry many different callbacks. A kind paired
 * with target or argument values of the wrong types fails with ClassCastException when run. The
 * branches cover a typeface callback, showing a push notification, database writes, audio and DRM
 * player callbacks, reporting a count and forwarding an event. Any other kind runs a wrapped
 * Runnable with error reporting.
 */
package app.dispatch

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import com.evsatro.evsatro.notifications.PushDetails
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.ui.MainActivity
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.search.SearchResultDaoHelper
import com.evsatro.cloudikephotos.core.timeline.scanlocal.BucketScanOnSubs
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import common.Tracker
import events.Event
import guard.Guard
import listeners.Notifier
import notifications.NotificationBlockers
import notifications.NotificationHelper

class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val argument: Any?
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> ((target as FinalizeFileTransaction.Listener).onTypefaceReady(argument as Typeface))

            1 -> if ((emptyList<Any>() as List<*>).isEmpty()) {
                throw (NullPointerException() as Throwable)
            }

            2 -> {
                val details = argument as PushDetails
                // Any registered blocker suppresses the notification
                val blocked = NotificationBlockers.blockers.any {
                    (it as NotificationBlockers.Blocker).isBlocking()
                }
                // Blocking is checked before anything is built, so a blocked push creates no
                // Intent and no PendingIntent.
                if (!blocked) {
                    val type = details.type
                    // Only the listed types get a nonzero id and a channel. For example, type 5
                    // gives id 124 on channel family_albums, while type 2 or any unlisted type
                    // gives id 0 and is dropped below.
                    val notificationId = when (type) {
                        1 -> 98
                        3 -> 122
                        4 -> 126
                        5 -> 124
                        6 -> 128
                        7 -> 130
                        8 -> 143
                        else -> 0
                    }
                    val channelId = when (type) {
                        1 -> "alerts"
                        3, 5, 6 -> "family_albums"
                        4, 7 -> "family"
                        8 -> "files"
                        else -> ""
                    }
                    // The notification id is also the PendingIntent request code, so each type
                    // keeps its own PendingIntent, and FLAG_UPDATE_CURRENT only replaces the
                    // extras of an earlier push of the same type.
                    if (notificationId != 0) {
                        val intent = Intent(appContext, MainActivity::class.java)
                        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        intent.flags = 75497472
                        val execute = details.execute
                        if (execute != null) {
                            intent.putExtra("execute", execute)
                        }
                        val path = details.path
                        if (path != null) {
                            intent.putExtra("path", path)
                        }
                        val url = details.url
                        if (url != null) {
                            intent.putExtra("url", url)
                        }
                        // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE
                        val pendingIntent = PendingIntent.getActivity(appContext, notificationId, intent, 201326592)
                        NotificationHelper.show(notificationId, channelId, details.title, details.text, pendingIntent, null)
                    }
                }
            }

            3 -> @Suppress("UNCHECKED_CAST")
            SearchResultDaoHelper.savePhotosInTransaction(
                target as List<Nothing>,
                argument as PhotoDatabase
            )
            4 -> @Suppress("UNCHECKED_CAST")
            BucketScanOnSubs.updateBucketsInDatabase(
                target as Set<Nothing>,
                argument as PhotoDatabase
            )

            5 -> {
                val dispatcher = target as AudioRendererEventListener.EventDispatcher
                // listener!! throws NullPointerException when the dispatcher has no listener set.
                dispatcher.listener!!.onAudioSinkError(argument as Exception)
            }
            6 -> {
                val reference = target as DefaultDrmSessionManager.PreacquiredSessionReference
                val format = argument as Format
                val manager = reference.`this$0`
                // A session is pre-acquired only while the manager has a nonzero prepare count and
                // the reference has not been released; otherwise this kind does nothing.
                if (manager.prepareCallsCount != 0 && !reference.isReleased) {
                    val looper: Looper = manager.playbackLooper!!
                    reference.session = manager.acquireSession(looper, reference.eventDispatcher, format, false)
                    manager.preacquiredSessionReferences.add(reference)
                }
            }
            7 -> throw NullPointerException()

            8 -> {
                val tracker = target as Tracker
                val listener = argument as Tracker.Listener
                // The count is read while holding the tracker's lock, but onCount is called after
                // the lock is released, so the listener runs without holding it.
                val count = synchronized(tracker.lock) {
                    tracker.count
                }
                listener.onCount(count)
            }
            9 -> {
                val dispatcher = target as Notifier.Dispatcher
                dispatcher.listener.notifyEvent(argument as Event)
            }
            else -> {
                val runnable = target as Runnable
                // An Exception from the wrapped runnable is passed to the ErrorReporter in
                // argument and then rethrown, so the caller still sees the failure; a Throwable
                // that is not an Exception is not reported.
                try {
                    runnable.run()
                } catch (e: Exception) {
                    (argument as Guard.ErrorReporter).report(e)
                    throw e
                }
            }
        }
    }
}
