/*
 * Streams the state of one download, found by its source path among the FileDownloadModel records
 * in Realm, as FileItem snapshots. subscribe opens a Realm instance, emits the current snapshot,
 * registers ChangeListener on the record, and ends at once if the record is already cancelled,
 * failed or done. ChangeListener then turns each later change into onNext, onComplete or onError.
 * The Realm instance, listener and model are kept in fields so the cancellable can remove the
 * listener and close Realm when the stream ends or is disposed.
 */
package com.evsatro.cloudikefiles.core.download

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.exception.DownloadCancelled
import com.evsatro.cloudikelog.Logger
import io.realm.Realm
import io.realm.RealmChangeListener
import java.util.NoSuchElementException
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class DownloadItemContentOnSubs(
    private val remoteFilePath: String
) : ObservableOnSubscribe<FileItem> {
    private lateinit var downloadModel: FileDownloadModel
    private lateinit var listener: ChangeListener
    private lateinit var realm: Realm

    inner class ChangeListener(
        val emitter: ObservableEmitter<FileItem>
    ) : RealmChangeListener<FileDownloadModel> {

        override fun onChange(model: FileDownloadModel) {
            // Guards against notifications that arrive after the subscriber has gone.
            if (emitter.isDisposed) {
                Logger.main().w(TAG, "Emitter is disposed")
                return
            }
            // An invalid model means the record was deleted; this ends the stream normally instead
            // of as an error.
            if (!model.isValid) {
                Logger.main().e(TAG, "Monitoring object no longer valid")
                emitter.onComplete()
                return
            }
            // Cancellation is checked before status, so a cancelled record fails with
            // DownloadCancelled whatever its status.
            if (model.isCancelled) {
                emitter.onError(
                    DownloadCancelled(FileItem.buildItem(realm, model.sourcePath))
                )
            } else when (model.status) {
                FileDownloadModel.Status.PENDING.name,
                FileDownloadModel.Status.DOWNLOADING.name -> {
                    emitter.onNext(FileItem.buildItem(realm, model.sourcePath))
                }
                FileDownloadModel.Status.DONE.name,
                FileDownloadModel.Status.FINALIZED.name -> {
                    emitter.onNext(FileItem.buildItem(realm, model.sourcePath))
                    emitter.onComplete()
                }
                FileDownloadModel.Status.ERROR.name -> {
                    // A failed download reaches the subscriber as a bare Exception with no cause
                    // or message.
                    emitter.onError(Exception())
                }
            }
        }
    }

    override fun subscribe(emitter: ObservableEmitter<FileItem>) {
        // Realm change listeners need a thread with a Looper, so this must be subscribed on such a
        // thread; the instance stays open until the cancellable runs.
        realm = FileManager.manager.realmInstance
        realm.where(FileDownloadModel::class.java)
            .equalTo("sourcePath", remoteFilePath)
            .findFirst()?.let { model ->
                Logger.main().d(TAG, "Subscribe on model: $model")
                listener = ChangeListener(emitter)
                model.addChangeListener(listener)
                emitter.onNext(FileItem.buildItem(realm, model.sourcePath))
                downloadModel = model
                // Set before the terminal checks below, because terminating the emitter runs this
                // cancellable, which removes the listener and closes Realm.
                emitter.setCancellable {
                    Logger.main().d(TAG, "Unsubscribe from model $downloadModel")
                    downloadModel.removeChangeListener(listener)
                    realm.close()
                }
                // A record that is already finished, failed or cancelled ends here, because the
                // listener would fire only on a later change.
                if (model.isCancelled) {
                    emitter.onError(
                        DownloadCancelled(FileItem.buildItem(realm, model.sourcePath))
                    )
                } else if (model.status == FileDownloadModel.Status.ERROR.name) {
                    emitter.onError(Exception())
                } else if (model.status in listOf(
                        FileDownloadModel.Status.DONE.name,
                        FileDownloadModel.Status.FINALIZED.name,
                    )
                ) {
                    Logger.main().v(TAG, "File already downloaded: $model")
                    emitter.onComplete()
                }
            } ?: run {
            Logger.main().e(TAG, "Model not found for path $remoteFilePath")
            emitter.onError(
                NoSuchElementException(
                    "FileDownloadModel not found for path $remoteFilePath"
                )
            )
            // No cancellable was set on this path, so Realm is closed here directly.
            realm.close()
        }
    }

    companion object {
        private const val TAG = "FsDnlItemContent"
    }
}
