/*
 * Publishes the download records whose status is pending, downloading or error as lists of
 * FileItem for an RxJava Observable. On subscribe it queries Realm, emits the first list at once,
 * and then emits a freshly built list on each Realm change through an inner listener that reads
 * the shared realm and results fields. Cancelling the subscription detaches that listener and
 * closes the Realm instance.
 */
package com.evsatro.cloudikefiles.core.download

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikelog.Logger
import io.realm.RealmResults
import io.realm.Realm
import io.realm.RealmChangeListener
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class DownloadQueueContentOnSubs : ObservableOnSubscribe<List<FileItem>> {
    companion object {
        private const val TAG = "FsDnlQueContent"
    }

    private lateinit var realm: Realm
    private lateinit var results: RealmResults<FileDownloadModel>
    private lateinit var listener: ChangeListener

    private fun buildFileItemList(modelResults: RealmResults<FileDownloadModel>): List<FileItem> {
        val list = mutableListOf<FileItem>()
        // Iterates over a snapshot so the set being read stays fixed even if the live results
        // change during the loop.
        modelResults.createSnapshot().forEach { model ->
            list.add(FileItem.buildItem(realm, model.sourcePath))
        }
        return list
    }

    inner class ChangeListener(private val emitter: ObservableEmitter<List<FileItem>>) :
        RealmChangeListener<RealmResults<FileDownloadModel>> {
        override fun onChange(modelList: RealmResults<FileDownloadModel>) {
            // Changes that arrive after disposal are only logged and not emitted.
            if (!emitter.isDisposed) {
                emitter.onNext(buildFileItemList(modelList))
            } else Logger.main().w(TAG, "Emitter is disposed")
        }
    }

    override fun subscribe(emitter: ObservableEmitter<List<FileItem>>) {
        realm = FileManager.manager.realmInstance
        val query = realm.where(FileDownloadModel::class.java)
        query.and()
        query.`in`(
            FileDownloadModel::status.name,
            arrayOf(
                FileDownloadModel.Status.PENDING.name,
                FileDownloadModel.Status.DOWNLOADING.name,
                FileDownloadModel.Status.ERROR.name
            )
        )
        results = query.findAll()
        // The listener is kept in a field so that the cancellable removes the same instance it
        // added.
        listener = ChangeListener(emitter)
        results.addChangeListener(listener)
        // Emits the initial state right away, because the change listener fires only on later
        // changes.
        emitter.onNext(buildFileItemList(results))
        // On cancellation, detach the change listener and close the Realm instance
        emitter.setCancellable {
            results.removeChangeListener(listener)
            realm.close()
        }
    }
}
