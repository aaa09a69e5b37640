/*
 * Pulls a directory listing from the remote service page by page and mirrors it into the local
 * Realm store as FileItemModel rows. subscribe collects every page first. synchronizeContent then,
 * in one transaction, creates or updates a row for each fetched entry and deletes rows under the
 * directory that the listing no longer holds, together with their descendants. saveOrUpdateNode is
 * also used to store single items.
 */
package com.evsatro.cloudikefiles.core.filebrowser

import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileItemModel
import com.evsatro.cloudikefiles.rest.blockingGetUnwrap
import com.evsatro.cloudikefiles.rest.withRetry
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.util.excludeJwt
import com.evsatro.cloudikefiles.util.safeParentPath
import io.realm.Realm
import java.io.File

/**
 * Each page is read with blockingGetUnwrap, so the whole fetch blocks the subscribing thread.
 */
class FetchDirectoryContentOnSubs(private val dirPath: String) : CompletableOnSubscribe {

    companion object {
        /**
         * Page n starts at offset PAGE_SIZE * n, so the third page (n = 2) starts at 1000.
         */
        const val PAGE_SIZE = 500

        private const val TAG = "FetchDirOnSubs"

        /**
         * parentPath is set only here, so updateNode never moves an existing row to another
         * parent.
         */
        private fun saveNode(metadata: FileMetadata, realm: Realm): FileItemModel {
            val model = realm.createObject(FileItemModel::class.java)
            model.parentPath = metadata.path.safeParentPath()
            model.updateNode(metadata)
            return model
        }

        private fun FileItemModel.updateNode(metadata: FileMetadata) {
            // A local file reference is kept only when the entry's client data names this device;
            // otherwise it is null.
            val localPath = if (metadata.clientData?.deviceId == FileManager.manager.deviceId) {
                metadata.clientData?.deviceRef
            } else {
                null
            }
            // The last path segment becomes both reservedName and name, e.g. "docs/a.txt" gives
            // "a.txt".
            val name = File(metadata.path).name

            path = metadata.path
            reservedName = name
            this.name = name
            isDirectory = metadata.isDirectory
            iconType = metadata.iconType
            thumbSmallUrl = metadata.extraData?.thumbnails?.small?.link?.excludeJwt()
            thumbMediumUrl = metadata.extraData?.thumbnails?.middle?.link?.excludeJwt()
            previewUrl = metadata.extraData?.thumbnails?.preview?.link?.excludeJwt()
            this.localPath = localPath
            size = metadata.size
            version = metadata.version
            createdAt = metadata.createdAt
            modifiedAt = metadata.modifiedAt
            publicHash = metadata.publicHash
            publicHashCreatedAt = metadata.publicHashCreatedAt
            mimeType = metadata.mimeType
        }

        /**
         * Children are deleted before the row itself, while its path can still be queried; a null
         * receiver does nothing, so callers can pass a findFirst result directly.
         */
        internal tailrec fun FileItemModel?.removeNodeRecursively(realm: Realm) {
            this ?: return
            if (isDirectory) {
                realm.where(FileItemModel::class.java)
                    .equalTo("parentPath", path)
                    .findAll()
                    .forEach { it.removeNodeRecursively(realm) }
            }
            this.deleteFromRealm()
        }

        /**
         * Matching on path keeps an existing row and its parentPath, overwriting only its fields.
         */
        internal fun saveOrUpdateNode(fileMetadata: FileMetadata, realm: Realm): FileItemModel {
            val model = realm.where(FileItemModel::class.java)
                .equalTo("path", fileMetadata.path)
                .findFirst()
            return if (model == null) {
                saveNode(fileMetadata, realm)
            } else {
                model.updateNode(fileMetadata)
                model
            }
        }
    }

    override fun subscribe(emitter: CompletableEmitter) {
        // Leading slashes are dropped only for the request; synchronizeContent matches parentPath
        // against the unstripped dirPath.
        val path = dirPath.dropWhile { it == '/' }
        val metaList = mutableListOf<FileMetadata>()
        try {
            var page = 0
            var completed = false
            while (!completed) {
                val response = FileManager.browser.evsatroService.getMetadata(
                    authToken = FileManager.manager.token,
                    path = path,
                    limit = PAGE_SIZE,
                    offset = PAGE_SIZE * page,
                    listing = true,
                ).withRetry().blockingGetUnwrap()
                // Null content counts as an empty page and ends paging, as does disposal.
                val count = response.content?.count() ?: 0
                if (count == 0 || emitter.isDisposed) {
                    completed = true
                } else {
                    metaList.addAll(response.content!!)
                    page++
                }
            }
            if (!emitter.isDisposed) {
                synchronizeContent(dirPath, metaList)
                emitter.onComplete()
                // Fires after completion, only when no page held any entry.
                if (metaList.isEmpty()) FileManager.browser.emptyDirectoryRead.onNext(Unit)
            }
        } catch (e: Throwable) {
            emitter.onError(e)
        }
    }

    private fun synchronizeContent(nodePath: String, nodeContent: List<FileMetadata>) {
        // Finished transfers are finalized before the transaction reads current rows.
        FileManager.uploader.finalizeDoneUploadings(nodePath)
        FileManager.downloader.finalizeDoneDownloadings(nodePath)
        val affectedNodes = mutableSetOf<String>()
        FileManager.manager.realmInstance.use { instance ->
            instance.executeTransaction { realm ->
                val nodesSnapshot = realm.where(FileItemModel::class.java)
                    .equalTo("parentPath", nodePath)
                    .findAll()
                    .map { it.path }.toMutableSet()

                nodeContent.forEach {
                    saveOrUpdateNode(it, realm)
                    nodesSnapshot.remove(it.path)
                    affectedNodes.add(it.path)
                } // add/update nodes

                // Requiring parentPath limits deletion to direct children of this directory, each
                // with its subtree.
                nodesSnapshot.forEach {
                    realm.where(FileItemModel::class.java)
                        .equalTo("parentPath", nodePath)
                        .equalTo("path", it)
                        .findFirst()
                        .removeNodeRecursively(realm)
                    affectedNodes.add(it)
                } // nodes left did not contain in nodeContent -- so -- delete them as non-existing ones

                // Every added, updated or deleted path is purged in the same transaction.
                FileManager.operations.purgeDoneOperations(affectedNodes)
            }
        }
    }
}
