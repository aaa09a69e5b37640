/*
 * Forwards a value emitted by an RxJava stream to one of four static handlers, chosen by caseId,
 * so one class can serve as the consumer at several subscription sites. The three constructor
 * slots carry whatever each handler needs besides the emitted value. Their types are fixed only by
 * the cast in the matching branch, so pairing a caseId with the wrong payload fails with a cast
 * exception when accept runs.
 */
package com.evsatro.cloudikefiles.core.filebrowser

import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.offline.DownloadItemOnSubs
import com.evsatro.cloudikefiles.core.offline.Updater
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import com.evsatro.cloudikephotos.core.upload.operations.ForceUploadMonitorOperation
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.CompletableSubject
import io.realm.Realm
import kotlin.jvm.internal.Ref
import sd.v_2
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

// Shared consumer for several call sites; caseId selects the handler.
class ConsumerDispatcher(
    val caseId: Int,
    val p1: Any?,
    val p2: Any?,
    val p3: Any?
) : Consumer<Any?> {
    
    /**
     * Any caseId other than 0, 1 or 2 falls through to the upload-status handler, so an unexpected
     * id is never ignored.
     */
    override fun accept(obj: Any?) {
        when (caseId) {
            0 -> FileTreeBrowser.onReloadError(
                p1 as CompletableSubject, p2 as FileTreeBrowser, p3 as String, obj as Throwable
            )
            1 -> Updater.forwardDownloadFileError(
                p1 as FileOfflineModel, p2 as AtomicReference<Disposable>, p3 as CountDownLatch, obj as Throwable
            )
            2 -> Updater.forwardResolveConflictResult(
                p1 as Ref.ObjectRef<Realm?>,
                p2 as FileOfflineModel,
                p3 as CountDownLatch,
                obj as DownloadItemOnSubs.Result
            )
            else -> ForceUploadMonitorOperation.onUploadStatus(p1 as ForceUploadMonitorOperation, p2 as Ref.ObjectRef<Disposable?>, p3 as v_2, obj as UploadStatus)
        }
    }
}
