/*
 * Reads the photo library through PhotoManager, groups on-device media files with backend photos
 * that share an attribute record, and deletes local media through the content resolver. fetch
 * reloads the backend and local timelines, polls a flag that the Rx callbacks clear, then pages
 * file and photo attributes concurrently and groups them by attribute primary key. Files fill the
 * map first and photos are attached afterwards, so only nodes that end up with at least one local
 * file and one backend photo are returned. delete turns a file's media type and local id into a
 * content URI.
 */
package com.evsatro.cloudikecleaner.repository.photo

import android.content.Context
import com.evsatro.cloudikecleaner.data.internaldto.BackendPhotoDto
import com.evsatro.cloudikecleaner.data.internaldto.LocalMediaFileDto
import com.evsatro.cloudikecleaner.data.internaldto.MediaNodeDto
import com.evsatro.cloudikecleaner.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.data.types.MediaType
import com.evsatro.cloudikecleaner.tool.isCritical
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import com.evsatro.cloudikecleaner.tool.uri.UriHelper
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.features.extension.cleaner.dto.CleanerFileAndAttr
import com.evsatro.cloudikephotos.features.extension.cleaner.dto.CleanerPhotoAndAttr
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield

class LibraryPhotoRepositoryImpl @Inject constructor(
    private val context: Context,
    private val uriHelper: UriHelper,
    private val logger: LoggerWrapper,
) : LibraryPhotoRepository {

    /**
     * Returns SUCCESS only when the resolver reports at least one removed row, ERROR when the call
     * threw, and UNKNOWN when it returned zero without throwing.
     */
    override suspend fun delete(localFile: LocalMediaFileDto): DeleteStatus {
        var ok = false
        var justError: Throwable? = null
        val mediaUri = when (localFile.mediaType) {
            MediaType.PHOTO -> uriHelper.getPhotoUri(localFile.localId)
            MediaType.VIDEO -> uriHelper.getVideoUri(localFile.localId)
        }
        try {
            val deletedItems =
                context.contentResolver.delete(mediaUri, null, null)
            ok = deletedItems > 0
        } catch (t: Throwable) {
            justError = t
            logger.logE(TAG, "Catch exception during removal $localFile!", t)
        }
        return if (ok) DeleteStatus.SUCCESS
        else if (justError != null) DeleteStatus.ERROR
        else DeleteStatus.UNKNOWN
    }

    override suspend fun fetch(): List<MediaNodeDto> {
        // Shared with the Rx callbacks: it stays true while the reloads run and is cleared by
        // onLoadingFinished or by a non-critical onLoadingFailed.
        val isPhotoLibWorking = AtomicBoolean(true)
        var disposable: Disposable? = null
        var fetchTime = 0L
        try {
            logger.logV(TAG, "Start fetch.")
            val startTime = System.currentTimeMillis()

            val backendSingle = PhotoManager.timeline.reloadBackend(false)
            val localSingle = PhotoManager.timeline.reloadLocal()

            // The callbacks receive this repository and the flag explicitly because the companion
            // handlers are static.
            disposable = backendSingle.mergeWith(localSingle)
                .subscribe(
                    { onLoadingFinished(isPhotoLibWorking, this) },
                    { t: Throwable -> onLoadingFailed(this, isPhotoLibWorking, t) }
                )
            // Poll until both reloads have finished or failed
            while (coroutineContext.isActive && isPhotoLibWorking.get()) {
                // The suspending delay keeps the wait cancellable; cancellation throws out of the
                // loop and still runs the finally block.
                delay(100)
            }
            // Stays 0 in the log when the wait ended by an exception.
            fetchTime = System.currentTimeMillis() - startTime
        } finally {
            logger.logI(TAG, "Finally fetch. Time millis - $fetchTime")
            // Disposing stops observing the reloads whether fetch finished normally or was
            // cancelled.
            disposable?.dispose()
        }

        return fetchPhotoNodes()
    }

    /**
     * Both paged reads run as child coroutines of this scope, so a failure in one cancels the
     * other.
     */
    private suspend fun fetchPhotoNodes(): List<MediaNodeDto> = coroutineScope {
        val nodesWithFiles = mutableMapOf<Long, MediaNodeDto>()
        val filesAsyncRes = async {
            getFilesAttr(scope = this@coroutineScope)
        }
        val photosAsyncRes = async {
            getPhotosAttr(scope = this@coroutineScope)
        }
        awaitAll(filesAsyncRes, photosAsyncRes)

        // Order matters: files create the nodes and photos only attach to existing ones, so a
        // photo whose attribute has no local file is dropped.
        with(filesAsyncRes) { addNodesWithFiles(await(), nodesWithFiles) }
        with(photosAsyncRes) { updateNodesWithPhotos(await(), nodesWithFiles) }

        return@coroutineScope nodesWithFiles.filterValues {
            it.localFiles.isNotEmpty() && it.backendPhotos.isNotEmpty()
        }.values.toList()
    }

    /**
     * Pages through file attributes in DATA_PAGE_SIZE steps until an empty page; for 1200 rows it
     * reads offsets 0, 500, 1000 and stops at 1500. If the scope is cancelled it returns what was
     * collected so far.
     */
    private fun getFilesAttr(scope: CoroutineScope): List<CleanerFileAndAttr> {
        val filesAttr = mutableListOf<CleanerFileAndAttr>()
        var offset = 0
        while (scope.isActive) {
            val result = PhotoManager.extensions.cleaner.getFiles(offset = offset, limit = DATA_PAGE_SIZE)
            if (result.isEmpty()) break
            offset += DATA_PAGE_SIZE
            filesAttr.addAll(result)
        }
        return filesAttr
    }

    /**
     * Same paging as getFilesAttr, for backend photo attributes.
     */
    private fun getPhotosAttr(scope: CoroutineScope): List<CleanerPhotoAndAttr> {
        val photosAttr = mutableListOf<CleanerPhotoAndAttr>()
        var offset = 0
        while (scope.isActive) {
            val result = PhotoManager.extensions.cleaner.getPhotos(offset = offset, limit = DATA_PAGE_SIZE)
            if (result.isEmpty()) break
            offset += DATA_PAGE_SIZE
            photosAttr.addAll(result)
        }
        return photosAttr
    }

    private suspend fun addNodesWithFiles(
        files: List<CleanerFileAndAttr>,
        nodes: MutableMap<Long, MediaNodeDto>,
    ) {
        files.forEach {
            yield()
            // Entries whose media type string has no MediaType are skipped.
            val mediaType = MediaType.fromEntityMediaTypeStr(it.mediaType) ?: return@forEach
            var fileExists = true
            var fileName = ""
            var fileSize = 0L
            var filePath: String? = null
            // Without a path the entry is kept with an empty name, zero size and a null path.
            it.filePath?.let { fp ->
                val file = File(fp)
                fileExists = file.exists()
                fileName = file.name
                fileSize = file.length()
                filePath = file.absolutePath
            }
            // Entries whose path no longer exists on disk are skipped.
            if (!fileExists) return@forEach
            val localFile = LocalMediaFileDto(
                primaryKey = it.filePrimaryKey,
                localId = it.localId,
                path = filePath ?: it.filePath,
                name = fileName,
                bytes = fileSize,
                mediaType = mediaType
            )
            var node = nodes[it.attrPrimaryKey]
            node = if (node != null) {
                // List growth keeps an invariant: size 0 gives a read-only list, size 1 is
                // replaced by a new mutable list, and only lists of two or more are appended in
                // place, so the cast holds for the third and later files.
                node.localFiles = when (node.localFiles.size) {
                    0 -> listOf(localFile)
                    1 -> mutableListOf(node.localFiles[0], localFile)
                    else -> {
                        (node.localFiles as MutableList<LocalMediaFileDto>).add(localFile)
                        node.localFiles
                    }
                }
                node
            } else {
                // Attributes with missing required fields are skipped
                try {
                    // A null checksum throws here and the catch turns it into a null node, so
                    // nothing is stored.
                    MediaNodeDto(
                        primaryKey = it.attrPrimaryKey,
                        mediaType = mediaType,
                        checksum = it.checksum!!,
                        size = it.size,
                        backendPhotos = listOf(),
                        localFiles = listOf(localFile)
                    )
                } catch (e: NullPointerException) {
                    null
                }
            }
            // Stored under the node's primaryKey, which is the attrPrimaryKey used for lookups.
            node?.let { nodes[it.primaryKey] = it }
        }
    }

    /**
     * Attaches each backend photo to the node with the same attribute key; photos with no node are
     * ignored.
     */
    private suspend fun updateNodesWithPhotos(
        photos: List<CleanerPhotoAndAttr>,
        nodes: MutableMap<Long, MediaNodeDto>,
    ) {
        photos.forEach {
            // Lets cancellation take effect between items of a long list.
            yield()
            val photo = BackendPhotoDto(
                primaryKey = it.photoPrimaryKey,
                backendId = it.backendId,
                backendUrl = null
            )
            nodes[it.attrPrimaryKey]?.apply {
                // Same list-growth invariant as for localFiles.
                backendPhotos = when (backendPhotos.size) {
                    0 -> listOf(photo)
                    1 -> mutableListOf(backendPhotos[0], photo)
                    else -> {
                        (backendPhotos as MutableList<BackendPhotoDto>).add(photo)
                        backendPhotos
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "LibPhotoRepo"

        /**
         * Row count requested per paging call.
         */
        private const val DATA_PAGE_SIZE = 500

        @JvmStatic
        fun onLoadingFinished(isPhotoLibWorking: AtomicBoolean, repository: LibraryPhotoRepositoryImpl) {
            isPhotoLibWorking.set(false)
            repository.logger.logV(TAG, "Loading of backend and local is finished")
        }

        @JvmStatic
        fun onLoadingFailed(repository: LibraryPhotoRepositoryImpl, isPhotoLibWorking: AtomicBoolean, t: Throwable) {
            // A critical error is rethrown without clearing the flag, so fetch keeps polling until
            // its coroutine is cancelled.
            if (t.isCritical()) {
                repository.logger.logE(TAG, "Critical exception!", t)
                throw t
            }
            isPhotoLibWorking.set(false)
            repository.logger.logE(TAG, "Loading of backend and local failed!", t)
        }
    }
}
