package com.evsatro.cloudikefiles.core.download

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikelog.Logger
import io.realm.d0_2
import io.realm.t_2
import io.realm.v_2
import sd.p_2
import sd.q

/**
 * Emits the file list for downloads whose status is PENDING, DOWNLOADING or ERROR.
 */
class DownloadQueueContentOnSubs : q<List<FileItem>> {
    companion object {
        private const val TAG = "FsDnlQueContent"
    }

    private lateinit var realm: t_2
    private lateinit var results: d0_2<FileDownloadModel>
    private lateinit var listener: ChangeListener

    /**
     * Builds one FileItem per model from its sourcePath, in result order; empty results give an
     * empty list.
     */
    private fun buildFileItemList(modelResults: d0_2<FileDownloadModel>): List<FileItem> {
        val list = mutableListOf<FileItem>()
        modelResults.a().forEach { model ->
            list.add(FileItem.buildItem(realm, model.sourcePath))
        }
        return list
    }

    inner class ChangeListener(private val emitter: p_2<List<FileItem>>) :
        v_2<d0_2<FileDownloadModel>> {
        override fun onChange(modelList: d0_2<FileDownloadModel>) {
            // After disposal, changes are logged rather than emitted.
            if (!emitter.isDisposed) {
                emitter.onNext(buildFileItemList(modelList))
            } else Logger.main().w(TAG, "Emitter is disposed")
        }
    }

    override fun subscribe(emitter: p_2<List<FileItem>>) {
        realm = FileManager.manager.realmInstance
        val query = realm.d0(FileDownloadModel::class.java)
        query.a(false)
        // Status is matched by enum name, so the stored status must be the enum's name string.
        query.f(
            FileDownloadModel::status.name,
            arrayOf(
                FileDownloadModel.Status.PENDING.name,
                FileDownloadModel.Status.DOWNLOADING.name,
                FileDownloadModel.Status.ERROR.name
            )
        )
        results = query.d()
        listener = ChangeListener(emitter)
        results.d(listener)
        // Sends the current queue at subscribe time, before any change arrives.
        emitter.onNext(buildFileItemList(results))
        // On cancellation, detach the change listener and close the Realm instance
        emitter.c {
            results.g(listener)
            realm.close()
        }
    }
}
