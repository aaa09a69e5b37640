/*
 * Turns the upload record for one destination path into an RxJava stream of FileItem snapshots.
 * subscribe opens a Realm, finds the first FileUploadModel whose destPath matches, and emits its
 * current item. A change listener then emits again on every change until the upload finishes,
 * fails or is cancelled. Ending or disposing the stream runs unsubscribe, which removes the
 * listener and closes the Realm that subscribe opened. The realm, model and listener are kept in
 * fields, so a second subscription on the same instance overwrites the fields that the first
 * subscription's unsubscribe relies on.
 */
package com.evsatro.cloudikefiles.core.upload

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.core.exception.UploadCancelled
import com.evsatro.cloudikelog.Logger
import io.realm.Realm
import io.realm.RealmChangeListener
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class UploadItemContentOnSubs(private val remoteFilePath: String) :
    ObservableOnSubscribe<FileItem> {
    /**
     * This field is set only when a matching model is found, which is why the cancellable that
     * reads it is registered only on that path.
     */
    private lateinit var uploadModel: FileUploadModel
    private lateinit var realm: Realm
    private lateinit var changeListener: ChangeListener

    override fun subscribe(emitter: ObservableEmitter<FileItem>) {
        // The Realm is also kept in the field, so the listener and unsubscribe use the same
        // instance that is opened here.
        val realm =
            FileManager.manager.realmInstance.also { this.realm = it }
        val uploadModel = realm.where(FileUploadModel::class.java).apply {
            equalTo("destPath", remoteFilePath)
        }.findFirst()
        // With no matching model nothing is emitted, the realm is closed and the stream
        // completes.
        if (uploadModel != null) {
            changeListener = ChangeListener(emitter)
            uploadModel.addChangeListener(changeListener)
            emitter.onNext(FileItem.buildItem(this.realm, uploadModel.destPath))
            this.uploadModel = uploadModel
            // The cancellable is registered after the fields are set, because unsubscribe reads
            // uploadModel and changeListener. In RxJava 2 it also runs after onComplete or
            // onError.
            emitter.setCancellable { unsubscribe(this) }
        } else {
            // This path closes the Realm itself, because no cancellable is registered here to
            // close it.
            realm.close()
            emitter.onComplete()
        }
    }

    inner class ChangeListener(val emitter: ObservableEmitter<FileItem>) :
        RealmChangeListener<FileUploadModel> {
        /**
         * The checks run in a fixed order: disposed, no longer valid (for example, the record was
         * deleted), cancelled, then status. A cancelled model therefore errors even when its
         * status is DONE.
         */
        override fun onChange(model: FileUploadModel) {
            if (emitter.isDisposed) {
                Logger.main().w(TAG, "Emitter is disposed")
                return
            }

            if (!model.isValid) {
                Logger.main().e(TAG, "Monitoring object no longer valid")
                emitter.onComplete()
                return
            }

            if (model.isCancelled) {
                // The cancellation error carries the item, so subscribers can tell which upload
                // was cancelled.
                emitter.onError(UploadCancelled(FileItem.buildItem(realm, model.destPath)))
                return
            }

            // PENDING and UPLOADING emit a fresh snapshot and keep the stream open; any other
            // unlisted status is ignored.
            when (model.status) {
                FileUploadModel.Status.PENDING.name,
                FileUploadModel.Status.UPLOADING.name,
                -> emitter.onNext(FileItem.buildItem(realm, model.destPath))
                FileUploadModel.Status.DONE.name -> {
                    emitter.onNext(FileItem.buildItem(realm, model.destPath))
                    emitter.onComplete()
                }
                // This error carries no message or cause.
                FileUploadModel.Status.ERROR.name -> emitter.onError(Exception())
                else -> {}
            }
        }
    }

    companion object {
        private const val TAG = "FsUplItemContent"

        @JvmStatic
        fun unsubscribe(subs: UploadItemContentOnSubs) {
            subs.uploadModel.removeChangeListener(subs.changeListener)
            subs.realm.close()
        }
    }
}
