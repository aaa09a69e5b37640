/*
 * Keeps the local Realm tree of file items in step with change events that arrive as JSON over the
 * websocket. onEvent reads the event's type and path, turns a string version into a number, and
 * then, depending on the type, deletes the cached node with its subtree, re-fetches the item
 * through FetchItemContent, or does both. A rename deletes the old node only after the new item
 * has been fetched, while a move deletes the old node first. Every running fetch is tracked in one
 * shared CompositeDisposable and removes itself when it ends. Events are dropped until FileManager
 * reports it is prepared to work.
 */
package com.evsatro.cloudikefiles.ws

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileItemModel
import com.evsatro.cloudikefiles.core.filebrowser.FetchDirectoryContentOnSubs
import com.evsatro.cloudikefiles.core.filebrowser.FetchItemContent
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.util.safeParentPath
import com.evsatro.cloudikefiles.util.safePathEnd
import com.evsatro.cloudikelog.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.CompletableSubject
import org.json.JSONException
import org.json.JSONObject

object WsEventHandler {

    private const val TAG = "FsWsEventHandler"

    /**
     * Matched against the event's "type" field in onEvent.
     */
    private const val ET_FILE_NEW_CONTENT = "file_new_content"
    private const val ET_FILE_RENAMED = "file_renamed"
    private const val ET_FILE_MOVED = "file_moved"
    private const val ET_FILE_CREATED = "file_created"
    private const val ET_FILE_UNDELETED = "file_undeleted"
    private const val ET_FILE_DELETED = "file_deleted"
    private const val ET_FILE_VERSION_RESTORED = "file_version_restored"
    private const val ET_FOLDER_RENAMED = "folder_renamed"
    private const val ET_FOLDER_MOVED = "folder_moved"
    private const val ET_FOLDER_CREATED = "folder_created"
    private const val ET_FOLDER_DELETED = "folder_deleted"
    private const val ET_FOLDER_UNDELETED = "folder_undeleted"
    private const val ET_LINK_CREATED = "link_created"
    private const val ET_LINK_DELETED = "link_deleted"
    private const val ET_STORAGE_INFO = "storage_info"
    private const val ET_EXTRA_DATA_UPDATED = "extradata_updated"
    private const val ET_EXTRA_DATA_CREATED = "extradata_created"

    /**
     * Holds one SerialDisposable per running fetch, shared by every event handled in the process;
     * each fetch takes itself out in doFinally, so only unfinished fetches stay here.
     */
    private val disposable = CompositeDisposable()

    /**
     * Parses the whole event with Gson into FileMetadata and saves or updates the node in one
     * Realm transaction; use closes the Realm instance even if the transaction throws.
     */
    private fun createOrUpdateNodeFromEvent(json: JSONObject) {
        val gson = Gson()
        val typeToken = object : TypeToken<FileMetadata>() {}
        val metadata = gson.fromJson<FileMetadata>(json.toString(), typeToken.type)
        FileManager.manager.realmInstance.use {
            it.executeTransaction {
                FetchDirectoryContentOnSubs.saveOrUpdateNode(metadata, it)
            }
        }
    }

    private fun deleteNode(path: String) {
        // The root is never removed; this also covers onEvent's default path when an event has no
        // "path".
        if (path == "/") {
            Logger.main().e(TAG, "Can't delete root folder: '$path'")
        } else {
            FileManager.manager.realmInstance.use {
                // An exact path match is required; if no item matches, nothing happens, so
                // deleting an already-missing node is harmless. The removal runs inside the same
                // transaction, so children go with their folder.
                it.executeTransaction { realm ->
                    realm.where(FileItemModel::class.java)
                            .equalTo("path", path)
                            .findFirst()?.let { model ->
                                FetchDirectoryContentOnSubs.run { model.removeNodeRecursively(realm) }
                            }
                }
            }
        }
    }

    /**
     * Fire-and-forget fetch whose errors are only logged. The holder joins the set before
     * subscribing so that doFinally has something to remove, even if the fetch ends at once.
     */
    private fun reloadItemHot(path: String) {
        val holder = SerialDisposable()
        disposable += holder
        val dis = FetchItemContent.create(path)
                .doFinally { disposable.delete(holder) }
                .subscribeBy(
                        onError = {
                            Logger.main().e(TAG, "Error loading item meta", it)
                        },
                        onSuccess = {
                        }
                )
        // The set can cancel the fetch through the holder while it is still running.
        holder.set(dis)
    }

    /**
     * Same fetch as reloadItemHot, but its outcome is forwarded to a CompletableSubject. The
     * subject keeps its terminal event, so a caller that subscribes after the fetch has finished
     * still receives it.
     */
    private fun reloadItemWithCompletion(path: String): Completable {
        val outerCompletable = CompletableSubject.create()
        val holder = SerialDisposable()
        disposable += holder
        val dis = FetchItemContent.create(path)
                .doFinally { disposable.delete(holder) }
                .subscribeBy(
                        onError = {
                            Logger.main().e(TAG, "Error loading item meta", it)
                            outerCompletable.onError(it)
                        },
                        onSuccess = {
                            outerCompletable.onComplete()
                        }
                )
        holder.set(dis)
        return outerCompletable
    }

    /**
     * Rewrites "version" in place, for example "42" becomes 42. If the version is missing or not
     * numeric, for example "abc", the JSON is left unchanged and the failure is only logged at
     * debug level.
     */
    private fun replaceVersionWithLong(json: JSONObject) {
        try {
            val versionString = json.getString("version")
            val version = versionString.toLong()
            json.remove("version")
            json.put("version", version)
        } catch (ex: NumberFormatException) {
            Logger.main().d(TAG, "Error getting version, ${ex.message}")
        } catch (ex: JSONException) {
            Logger.main().d(TAG, "Error getting version, ${ex.message}")
        } catch (ex: TypeCastException) {
            Logger.main().d(TAG, "Error getting version, ${ex.message}")
        }
    }

    fun onEvent(event: JSONObject) {
        Logger.main().v(TAG, "Event received $event")
        // A missing "type" throws JSONException, which is not caught here and reaches the caller.
        val eventType = event.getString("type")
        Logger.main().v(TAG, "Event received of type '$eventType'")
        if (!FileManager.manager.isPreparedToWork) {
            Logger.main().w(TAG, "FileManager is not prepared to work")
            return
        }

        // The default is "/" when the event has no path, so deleteNode refuses it and reloads
        // target the root.
        var path = "/"
        try {
            path = event.getString("path")
        } catch (ex: JSONException) {
        }

        // This changes the caller's event object, not a copy.
        replaceVersionWithLong(event)
        when (eventType) {
            ET_STORAGE_INFO -> {
                // The payload is not read; the event only restarts the uploader.
                FileManager.uploader.startUploader()
            }
            // Listed so that these types do nothing, just like unknown types in the else branch.
            ET_EXTRA_DATA_CREATED,
            ET_EXTRA_DATA_UPDATED -> {
            }
            ET_LINK_CREATED -> {
                reloadItemHot(path)
            }
            ET_LINK_DELETED -> {
                reloadItemHot(path)
            }
            ET_FILE_NEW_CONTENT -> {
                reloadItemHot(path)
                // The metadata reload and the offline re-sync start independently, and neither
                // waits for the other.
                FileManager.offline.syncFile(path)
            }
            ET_FILE_RENAMED -> {
                // The old path is the new item's parent plus the old name
                var oldPath: String? = null
                try {
                    oldPath = "${path.safeParentPath().safePathEnd()}${event.getString("oldname")}"
                } catch (ex: JSONException) {
                    Logger.main().e(TAG, "No value for 'oldname'", ex)
                }

                if (oldPath != null) {
                    // The old node is deleted only after the renamed item has been fetched. If the
                    // fetch fails, the error is swallowed and the old node stays.
                    reloadItemWithCompletion(path)
                            .subscribeBy(
                                    onError = { },
                                    onComplete = { deleteNode(oldPath) }
                            )
                } else {
                    // Without an "oldname", the new item is loaded and the old node is left in
                    // place.
                    reloadItemHot(path)
                }
            }
            ET_FILE_MOVED -> {
                var oldPath: String? = null
                try {
                    oldPath = event.getString("oldpath")
                } catch (ex: JSONException) {
                    Logger.main().e(TAG, "No value for 'oldpath'", ex)
                }

                if (oldPath != null) {
                    // A move deletes the old node at once, before the new location is fetched, so
                    // the item is briefly missing locally.
                    deleteNode(oldPath)
                }
                reloadItemHot(path)
            }
            ET_FILE_CREATED, ET_FILE_UNDELETED -> {
                reloadItemHot(path)
            }
            ET_FILE_DELETED -> {
                // Only the local subtree is removed; nothing is fetched.
                deleteNode(path)
            }
            ET_FILE_VERSION_RESTORED -> {
                reloadItemHot(path)
                // Handled the same way as new content: the metadata is reloaded and the offline
                // copy is re-synced.
                FileManager.offline.syncFile(path)
            }
            ET_FOLDER_RENAMED -> {
                // The old path is the new item's parent plus the old name
                var oldPath: String? = null
                try {
                    oldPath = "${path.safeParentPath().safePathEnd()}${event.getString("oldname")}"
                } catch (ex: JSONException) {
                    Logger.main().e(TAG, "No value for 'oldname'", ex)
                }

                if (oldPath != null) {
                    // The same ordering as a file rename: the old folder and its subtree are
                    // removed only once the new folder has loaded.
                    reloadItemWithCompletion(path)
                            .subscribeBy(
                                    onError = { },
                                    onComplete = { deleteNode(oldPath) }
                            )
                } else {
                    reloadItemHot(path)
                }
            }
            ET_FOLDER_MOVED -> {
                var oldPath: String? = null
                try {
                    oldPath = event.getString("oldpath")
                } catch (ex: JSONException) {
                    Logger.main().e(TAG, "No value for 'oldpath'", ex)
                }

                if (oldPath != null) {
                    // Removes the whole old subtree first; the new folder is then loaded by path
                    // alone.
                    deleteNode(oldPath)
                }
                reloadItemHot(path)
            }
            ET_FOLDER_CREATED, ET_FOLDER_UNDELETED -> {
                reloadItemHot(path)
            }
            ET_FOLDER_DELETED -> {
                // Deletes the folder and everything below it recursively.
                deleteNode(path)
            }
            else -> {
            }
        }
    }
}
