/*
 * Runnable that carries an untyped payload and target and picks what to run from an integer mode
 * when executed. The casts in run tie each mode to particular argument types, so the constructor
 * arguments must match the mode they are paired with.
 */
package com.evsatro.cloudikecleaner.repository.photo

import android.app.NotificationManager
import com.evsatro.cloudikephotos.core.timeline.foreground.ScanWorker
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class RepositoryRunnable constructor(
    private val payload: Serializable,
    private val target: Any,
    private val mode: Int
) : Runnable {
    override fun run() {
        // Mode 0 finishes repository loading; every other value cancels a notification. A payload
        // or target of the wrong type throws ClassCastException here, at run time rather than
        // construction.
        when (mode) {
            0 ->
                LibraryPhotoRepositoryImpl.onLoadingFinished(
                    payload as AtomicBoolean,
                    target as LibraryPhotoRepositoryImpl
                )

            else -> ScanWorker.cancelNotification(
                payload as Ref.ObjectRef<*>,
                target as NotificationManager
            )
        }
    }
}
