/*
 * Lists the regular files under the public Downloads directory as DOWNLOAD trash items and deletes
 * a given list of such items, reporting one status per item. fetch returns a cold flow that walks
 * the tree depth first through getAllFilesRecursively, emitting a TrashFileItem for each
 * non-directory file. delete emits one DeleteResultDto per input item, in input order, and
 * afterwards prunes empty directories below the Downloads root. Both flows do their work only when
 * collected.
 */
package com.evsatro.cloudikecleaner.repository.generic

import android.os.Environment
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.data.dto.TrashFileItem
import com.evsatro.cloudikecleaner.data.internaldto.DeleteResultDto
import com.evsatro.cloudikecleaner.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.tool.deleteEmptyDirectoriesRecursively
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import com.evsatro.cloudikecleaner.tool.toDeleted
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import java.io.File
import javax.inject.Inject
import kotlin.coroutines.coroutineContext

class DownloadsLegacyRepository @Inject constructor(
    val logger: LoggerWrapper
) : GenericRepository {

    /**
     * Stops quietly when the coroutine is no longer active, when the path does not exist, or when
     * listFiles returns null. Directories themselves are never emitted, only the files inside
     * them.
     */
    private suspend fun FlowCollector<TrashFileItem>.getAllFilesRecursively(file: File) {
        if (!coroutineContext.isActive) return
        if (!file.exists()) return
        if (!file.isDirectory) {
            val item = TrashFileItem(
                file.name, file.length(), CleanerType.DOWNLOAD, file.absolutePath
            )
            emit(item)
            return
        }

        val files = file.listFiles() ?: return
        for (item in files) {
            // Lets cancellation take effect between siblings, so a large tree does not block the
            // collector until the walk ends.
            yield()
            getAllFilesRecursively(item)
        }
    }

    override suspend fun delete(content: List<TrashFileItem>): Flow<DeleteResultDto> {
        return flow {
            content.forEach { item ->
                yield()

                val fileObj = File(item.path)
                val isFileExist = fileObj.exists()
                var isDeleted = false
                var throwExceptionInDeleteProcess: Throwable? = null

                // Missing files are left alone. An exception from delete is caught and logged, so
                // one failing item does not end the flow for the rest.
                if (isFileExist) {
                    try {
                        isDeleted = fileObj.delete()
                    } catch (t: Throwable) {
                        throwExceptionInDeleteProcess = t
                        logger.logE(
                            TAG, "Catch exception during removal item" +
                                    "\n   item - $item" +
                                    "!\n\n ", t
                        )
                    }
                }

                // Branch order decides the status: a file that existed and whose delete returned
                // false without throwing gets UNKNOWN, while one whose delete threw gets ERROR.
                val status = when {
                    isFileExist && isDeleted -> DeleteStatus.SUCCESS
                    !isFileExist -> DeleteStatus.NOT_EXIST
                    throwExceptionInDeleteProcess != null -> DeleteStatus.ERROR
                    else -> DeleteStatus.UNKNOWN
                }

                emit(status.toDeleted(item))
                logger.logV(
                    TAG, "Deleted item with status $status" +
                            "\n   isExist - $isFileExist" +
                            "\n   deleted operation - $isDeleted" +
                            "\n   deleted item - $item\n\n "
                )
            }

            // Runs only after every item is handled, so directories emptied by the deletions above
            // can be removed. Each child of Downloads is passed in, but the root itself is not.
            val pathObj = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                ?: return@flow
            val rootFiles = pathObj.listFiles() ?: return@flow
            rootFiles.forEach {
                deleteEmptyDirectoriesRecursively(it)
            }
        }
    }

    override suspend fun fetch(): Flow<TrashFileItem> {
        return flow {
            val pathObj = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            getAllFilesRecursively(pathObj)
        }
    }

    companion object {
        private const val TAG = "DownloadLegRepo"
    }
}
