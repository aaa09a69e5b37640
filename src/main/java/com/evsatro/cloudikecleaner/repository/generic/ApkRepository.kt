/*
 * Finds and deletes apk files on external storage, exposing both steps as cold flows that run only
 * when collected. fetch walks the storage root depth first and emits a TrashFileItem for each
 * matching file. delete takes such items back and emits one DeleteResultDto per item, in input
 * order.
 */
package com.evsatro.cloudikecleaner.repository.generic

import android.os.Environment
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.data.dto.TrashFileItem
import com.evsatro.cloudikecleaner.data.internaldto.DeleteResultDto
import com.evsatro.cloudikecleaner.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.tool.fileSizeRecursively
import com.evsatro.cloudikecleaner.tool.toDeleted
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import java.io.File
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

class ApkRepository @Inject constructor(private val logger: LoggerWrapper) : GenericRepository {

    companion object {
        private const val APK_EXTENSION = "apk"
        private const val TAG = "ApkRepo"
    }

    private suspend fun getAllFilesRecursively(
        file: File,
        flow: FlowCollector<TrashFileItem>,
    ) {
        // Stop walking once the collecting coroutine is no longer active
        if (!coroutineContext.isActive || !file.exists()) return

        // The match is case-sensitive, so "app.APK" is skipped; a directory named "x.apk" is not
        // emitted but is still walked below.
        if (file.extension == APK_EXTENSION && !file.isDirectory) {
            val size = file.fileSizeRecursively()
            val name = file.name
            val type = CleanerType.APK
            val path = file.absolutePath
            TrashFileItem(
                name = name,
                size = size,
                cleanerType = type,
                path = path
            ).also {
                flow.emit(it)
            }
        }

        // listFiles gives null for plain files or unreadable directories, which ends this branch.
        for (item in file.listFiles() ?: return) {
            yield()
            getAllFilesRecursively(item, flow)
        }
    }

    /**
     * Items are handled one at a time, and an exception from one delete is logged rather than
     * ending the flow.
     */
    override suspend fun delete(content: List<TrashFileItem>): Flow<DeleteResultDto> = flow {
        content.forEach { item ->
            yield()
            val source = File(item.path)
            val isExist = source.exists()
            var isDeleteFileOperation = false
            var error: Throwable? = null
            if (isExist) {
                try {
                    // File.delete reports most failures, such as a non-empty directory, by
                    // returning false rather than throwing.
                    isDeleteFileOperation = source.delete()
                } catch (t: Throwable) {
                    error = t
                    logger.logE(TAG, "Catch exception during removal item\n   item - $item!\n\n ", t)
                }
            }
            // Branch order decides the status: a missing file gives NOT_EXIST with no delete
            // tried, a throw gives ERROR, and delete returning false gives UNKNOWN.
            val deleteStatus = when {
                isExist && isDeleteFileOperation -> DeleteStatus.SUCCESS
                !isExist -> DeleteStatus.NOT_EXIST
                error != null -> DeleteStatus.ERROR
                else -> DeleteStatus.UNKNOWN
            }
            val result = deleteStatus.toDeleted(item)
            emit(result)
            // Logged after emit, so it runs only once the collector has handled the result.
            logger.logV(
                TAG,
                "Deleted item with status $deleteStatus" +
                        "\n   isExist - $isExist" +
                        "\n   deleted operation - $isDeleteFileOperation" +
                        "\n   deleted item - $item" +
                        "\n\n "
            )
        }
    }

    /**
     * The flow completes once the whole tree has been visited or the collector is cancelled.
     */
    override suspend fun fetch(): Flow<TrashFileItem> = flow {
        val path = Environment.getExternalStorageDirectory().absolutePath
        val file = File(path)
        getAllFilesRecursively(file, this)
    }
}
