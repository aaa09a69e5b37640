/*
 * Streams the upload queue as a list of FileItems for every record whose status is PENDING,
 * UPLOADING or ERROR. subscribe opens a Realm, runs that query, emits the current list, and emits
 * the whole list again whenever the live results change. A record that turns DONE drops out of the
 * next emitted list. Disposal runs unsubscribe, which removes the results listener and closes the
 * Realm; the stream never completes or errors on its own.
 */
package com.evsatro.cloudikefiles.core.upload

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikelog.Logger
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class UploadQueueContentOnSubs : ObservableOnSubscribe<List<FileItem>> {
    private lateinit var results: RealmResults<FileUploadModel>
    private lateinit var realm: Realm
    private lateinit var listener: ChangeListener

    override fun subscribe(emitter: ObservableEmitter<List<FileItem>>) {
        val realm =
            FileManager.manager.realmInstance.also { this.realm = it }
        results = realm.where(FileUploadModel::class.java).apply {
            // and() adds nothing here, so the only filter is the status in() clause.
            and()
            `in`(
                "status", arrayOf(
                    FileUploadModel.Status.PENDING.name,
                    FileUploadModel.Status.UPLOADING.name,
                    FileUploadModel.Status.ERROR.name
                )
            )
        }.findAll()
        listener = ChangeListener(emitter)
        results.addChangeListener(listener)
        emitter.onNext(buildFileItemList(results))
        // The cancellable is registered last, once results and listener are assigned, because
        // unsubscribe reads both.
        emitter.setCancellable { unsubscribe(this) }
    }

    private fun buildFileItemList(
        modelList: RealmResults<FileUploadModel>
    ): MutableList<FileItem> {
        val itemList = mutableListOf<FileItem>()
        // Items are read from a snapshot, so iteration sees a fixed view of the results; an empty
        // queue emits an empty list.
        modelList.createSnapshot().forEach { model ->
            itemList.add(FileItem.buildItem(realm, model.destPath))
        }
        return itemList
    }

    inner class ChangeListener(private val emitter: ObservableEmitter<List<FileItem>>) :
        RealmChangeListener<RealmResults<FileUploadModel>> {
        /**
         * Any change, even to a single record, emits a rebuilt list of every matching record.
         */
        override fun onChange(modelList: RealmResults<FileUploadModel>) {
            if (!emitter.isDisposed) {
                emitter.onNext(buildFileItemList(modelList))
            } else {
                Logger.main().w(TAG, "Emitter is disposed")
            }
        }
    }

    companion object {
        private const val TAG = "FsUplQueContent"

        @JvmStatic
        fun unsubscribe(subs: UploadQueueContentOnSubs) {
            // Like subscribe, this must run on the thread that opened the Realm, because Realm
            // instances are thread-confined.
            subs.results.removeChangeListener(subs.listener)
            subs.realm.close()
        }
    }
}
