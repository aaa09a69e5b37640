/*
 * Exposes, as a Single, the final outcome of the upload whose destPath matches the given remote
 * path. subscribe finds the upload row and puts a change listener on that object. The listener
 * turns the row's state into success, cancellation or an error. Only later changes are reported,
 * because the row's state at the moment of subscribing is not examined.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikelog.Logger
import io.realm.Realm
import io.realm.RealmChangeListener
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class UploadItemOnSubs(
    private val remoteFilePath: String
) : SingleOnSubscribe<UploadItemOnSubs.Result> {

    enum class Result { UNKNOWN, SUCCEEDED, CANCELLED }

    private lateinit var uploadModel: FileUploadModel
    private lateinit var listener: ChangeListener
    private lateinit var realm: Realm

    override fun subscribe(emitter: SingleEmitter<Result>) {
        realm = FileManager.manager.realmInstance
        val query = realm.where(FileUploadModel::class.java).apply {
            equalTo(FileUploadModel::destPath.name, remoteFilePath)
        }

        // findFirst returns null when no upload matches. In that case the Realm instance is closed
        // right away and the Single fails.
        query.findFirst()?.let { model ->
            listener = ChangeListener(emitter)
            model.addChangeListener(listener)
            uploadModel = model
            // Runs on dispose and also after onSuccess or onError. This detaches the listener and
            // closes the Realm instance.
            emitter.setCancellable {
                uploadModel.removeChangeListener(listener)
                realm.close()
            }
        } ?: run {
            realm.close()
            emitter.onError(IllegalArgumentException("Upload item not found: '$remoteFilePath'"))
        }
    }

    internal inner class ChangeListener(
        val emitter: SingleEmitter<Result>
    ) : RealmChangeListener<FileUploadModel> {
        override fun onChange(model: FileUploadModel) {
            emitter.run {
                // The branches are checked in order. A disposed emitter is checked first, then a
                // deleted row. Cancellation wins over any status, so a cancelled row that is also
                // DONE yields CANCELLED.
                when {
                    isDisposed -> Logger.main().w(TAG, "Emitter is disposed")
                    !model.isValid -> {
                        Logger.main().e(TAG, "Monitoring object no longer valid")
                        onError(IllegalStateException("Monitoring object no longer valid"))
                    }
                    model.isCancelled -> onSuccess(Result.CANCELLED)
                    model.status == FileUploadModel.Status.DONE.name -> onSuccess(Result.SUCCEEDED)
                    // ERROR fails with a plain Exception. Any other status emits nothing, and the
                    // Single keeps waiting for the next change.
                    model.status == FileUploadModel.Status.ERROR.name -> onError(Exception())
                }
            }
        }
    }

    companion object {
        private const val TAG = "FsUplItemOnSubs"
    }

}
