/*
 * Runnable that performs one of three deferred actions chosen by kind, casting subject and target
 * to the types that action needs. Kind 0 applies bottom navigation visibility to a fragment, kind
 * 1 sets timeline buckets in the photo database, and any other kind updates the notification
 * delegate and completes a CompletionSource. flag carries the boolean for each action.
 */
package app.callbacks

import android.app.NotificationManager
import android.content.Context
import android.os.Binder
import android.util.Log
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.BottomNavigationBehavior
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.timeline.Timeline
import compat.NotificationDelegateDisabler
import compat.NotificationDelegateEnabler
import tasks.CompletionSource

class DispatchRunnable(
    val kind: Int,
    val subject: Any?,
    val target: Any?,
    val flag: Boolean,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val fragment = subject as BaseFragment
                val nav = target as BottomNavigationBehavior
                BaseFragment.applyBottomNavVisibility(fragment, flag, nav)
            }

            1 -> {
                Timeline.setBucketsEnabledInDb(
                    subject as List<Nothing>,
                    flag,
                    target as PhotoDatabase,
                )
            }

            else -> {
                val context = subject as Context
                val source = target as CompletionSource
                try {
                    // The rest runs only when the calling uid matches this app's uid; otherwise it
                    // just logs an error.
                    if (Binder.getCallingUid() != context.applicationInfo.uid) {
                        Log.e(
                            "FirebaseMessaging",
                            "error configuring notification delegate for package ${context.packageName}"
                        )
                    } else {
                        val appContext = context.applicationContext ?: context
                        // Mode 0 is MODE_PRIVATE, and apply writes the flag asynchronously.
                        appContext.getSharedPreferences("com.google.firebase.messaging", 0)
                            .edit()
                            .putBoolean("proxy_notification_initialized", true)
                            .apply()

                        val nm = context.getSystemService(NotificationManager::class.java)
                        // When flag is true the delegate is enabled. When flag is false it is
                        // removed only if Google Play services holds it.
                        if (flag) {
                            NotificationDelegateEnabler.enable(nm)
                        } else if ("com.google.android.gms" == nm.getNotificationDelegate()) {
                            NotificationDelegateDisabler.disable(nm)
                        }
                    }
                } finally {
                    // This runs in finally, so the source completes with null even after a failed
                    // uid check or a thrown exception.
                    source.setResult(null)
                }
            }
        }
    }
}
