/*
 * Adapts one RxJava Consumer to two Updater callbacks, chosen by constructor: mode 0 passes an
 * upload result with a Ref.ObjectRef holder, and mode 1 passes an error with an AtomicReference
 * holder. Each call also passes the file and CountDownLatch given at construction.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import io.reactivex.functions.Consumer
import java.io.Serializable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

internal class UploadCallback : Consumer<Any?> {
    @JvmField
    val mode: Int
    @JvmField
    val file: FileOfflineModel
    @JvmField
    val holder: Serializable
    @JvmField
    val doneSignal: CountDownLatch

    constructor(rightNode: Ref.ObjectRef<*>, file: FileOfflineModel, doneSignal: CountDownLatch) {
        this.mode = 0
        this.holder = rightNode
        this.file = file
        this.doneSignal = doneSignal
    }

    constructor(file: FileOfflineModel, isExistRef: AtomicReference<*>, doneSignal: CountDownLatch) {
        this.mode = 1
        this.file = file
        this.holder = isExistRef
        this.doneSignal = doneSignal
    }

    public override fun accept(result: Any?) {
        // Any mode other than 0 takes the error path, and the result is cast to Throwable.
        when (this.mode) {
            0 -> Updater.forwardUploadResult(
                holder as Ref.ObjectRef<RightNode?>,
                file,
                doneSignal,
                result as UploadItemOnSubs.Result?
            )

            else -> Updater.forwardResolveConflictError(
                file,
                holder as AtomicReference<Boolean?>,
                doneSignal,
                result as Throwable?
            )
        }
    }
}
