/*
 * Waits for a download record in Realm, found by its sourcePath, to reach a final state, and
 * reports that state as a single RxJava result. subscribe opens a Realm, takes the first matching
 * FileDownloadModel and attaches an inner ChangeListener that turns each change into a success, an
 * error or nothing. If no record matches, it closes the Realm and fails at once. The realm, model
 * and listener fields are set during subscribe and read later by the cancel action, so they exist
 * only once a record has been found.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikelog.Logger
import io.realm.Realm
import io.realm.RealmChangeListener
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * Each call to subscribe overwrites the three lateinit fields, and the cancel action reads them,
 * so the instance holds the state of its latest subscription.
 */
class DownloadItemOnSubs(private val remoteFilePath: String) : SingleOnSubscribe<DownloadItemOnSubs.Result> {
    companion object {
        private const val TAG = "FsDnlItemOnSubs"
    }

    enum class Result {
        UNKNOWN, SUCCEEDED, CANCELLED
    }

    private lateinit var realm: Realm
    private lateinit var downloadModel: FileDownloadModel
    private lateinit var listener: ChangeListener

    override fun subscribe(emitter: SingleEmitter<Result>) {
        realm = FileManager.manager.realmInstance

        // findFirst means only one record is watched, even if several records share the same
        // sourcePath.
        val model = realm.where(FileDownloadModel::class.java).apply {
            equalTo("sourcePath", remoteFilePath)
        }.findFirst()

        if (model != null) {
            listener = ChangeListener(emitter)
            model.addChangeListener(listener)
            downloadModel = model

            // Once a model is found, cancelling is the only place that detaches the listener and
            // closes the Realm opened above.
            emitter.setCancellable {
                downloadModel.removeChangeListener(listener)
                realm.close()
            }
        } else {
            // No cancel action is registered on this path, so the Realm must be closed here or
            // nothing would close it.
            realm.close()
            emitter.onError(IllegalArgumentException("Download item not found: '${remoteFilePath}'"))
        }
    }

    inner class ChangeListener(
        val emitter: SingleEmitter<Result>
    ) : RealmChangeListener<FileDownloadModel> {

        override fun onChange(model: FileDownloadModel) {
            // The order matters: disposal is checked first so nothing is emitted after it, and
            // validity is checked before any field is read. Cancellation wins over status, and
            // status is compared by enum name. Any other status emits nothing and the Single keeps
            // waiting for the next change.
            when {
                emitter.isDisposed -> Logger.main().w(TAG, "Emitter is disposed")
                !model.isValid -> {
                    Logger.main().e(TAG, "Monitoring object no longer valid")
                    emitter.onError(IllegalStateException("Monitoring object no longer valid"))
                }
                model.isCancelled -> emitter.onSuccess(Result.CANCELLED)
                model.status == FileDownloadModel.Status.DONE.name -> emitter.onSuccess(Result.SUCCEEDED)
                // The ERROR status ends the Single with a plain Exception that carries no message.
                model.status == FileDownloadModel.Status.ERROR.name -> emitter.onError(Exception())
            }
        }
    }
}
