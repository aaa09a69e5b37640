/*
 * Fetches metadata for one path without a listing and, on success, stores it as a single
 * FileItemModel row through the directory fetch's saveOrUpdateNode.
 */
package com.evsatro.cloudikefiles.core.filebrowser

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.rest.withRetry
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import io.reactivex.Single

object FetchItemContent {

    private const val TAG = "FsFetchItemOnSubs"

    /**
     * Finalizes finished transfers for the item, then upserts its row and purges its done
     * operation in one transaction; itemPath keeps any leading slashes here.
     */
    private fun synchronizeContent(itemPath: String, metadata: FileMetadata) {
        FileManager.uploader.finalizeDoneUploading(itemPath)
        FileManager.downloader.finalizeDoneDownloading(itemPath)
        FileManager.manager.realmInstance.use { instance ->
            instance.executeTransaction { realm ->
                FetchDirectoryContentOnSubs.saveOrUpdateNode(metadata, realm)
                FileManager.operations.purgeDoneOperation(itemPath)
            }
        }
    }

    // Fetched metadata is stored locally once the request succeeds
    fun create(itemPath: String): Single<FileMetadata> =
        with(FileManager.browser) {
            evsatroService.getMetadata(
                    authToken = FileManager.manager.token,
                    path = itemPath.dropWhile { it == '/' },
                    listing = false,
                    limit = 10,
                    offset = 0,
                ).withRetry()
                .doOnSuccess { synchronizeContent(itemPath, it) }
        }
}
