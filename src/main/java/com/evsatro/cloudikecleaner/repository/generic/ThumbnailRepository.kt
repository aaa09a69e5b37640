/*
 * Finds directories named .thumbnails under external storage that hold JPEG-family files, reports
 * each one as a single trash item with its recursive size, and deletes such items on request.
 * fetch runs a depth-first walk inside a flow, and the private extension emits each match into
 * that same collector. delete emits one status per given item. Both flows yield between steps, so
 * cancelling the collector stops the work.
 */
package com.evsatro.cloudikecleaner.repository.generic

import android.os.Environment
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.data.dto.TrashFileItem
import com.evsatro.cloudikecleaner.data.internaldto.DeleteResultDto
import com.evsatro.cloudikecleaner.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.tool.containsExtensions
import com.evsatro.cloudikecleaner.tool.fileSizeRecursively
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import com.evsatro.cloudikecleaner.tool.toDeleted
import java.io.File
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield

class ThumbnailRepository @Inject constructor(
    val logger: LoggerWrapper,
) : GenericRepository {

    companion object {
        private const val TAG = "ThumbRepo"
        private const val THUMBNAILS_DIR_NAME = ".thumbnails"
        private val THUMB_VALID_EXT_LIST = listOf("jpg", "jpeg", "jpe", "jif", "jfif", "jfi")
    }

    private suspend fun FlowCollector<TrashFileItem>.getAllFilesRecursively(
        dir: File,
    ) {
        // Each recursive call checks again, so a cancelled collector halts the walk at the next
        // directory.
        if(!coroutineContext.isActive)return
        if (!dir.exists() || !dir.isDirectory) return
        // A matching directory is emitted whole and never entered, so thumbnail folders nested
        // inside it are not reported separately.
        if (dir.name == THUMBNAILS_DIR_NAME && dir.containsExtensions(THUMB_VALID_EXT_LIST)) {
            emit(
                TrashFileItem(
                    name = dir.name,
                    size = dir.fileSizeRecursively(),
                    cleanerType = CleanerType.THUMBNAIL,
                    path = dir.absolutePath
                )
            )
        } else if (dir.name != THUMBNAILS_DIR_NAME) {
            // A thumbnails directory without valid images is not descended into
            dir.listFiles()?.forEach { file ->
                yield()
                // Plain files passed here return at the directory check, so only subdirectories go
                // deeper.
                getAllFilesRecursively(file)
            }
        }
    }

    override suspend fun delete(content: List<TrashFileItem>) = flow {
        for (item in content){
            yield()
            val isExist = File(item.path).exists()
            var isDeleted = false
            var error: Throwable? = null
            try {
                if(isExist) {
                    isDeleted = File(item.path).deleteRecursively()
                }
            } catch (e: Throwable) {
                error = e
                logger.logE(TAG, "Catch exception during removal item\n   item - $item!\n\n ", e)
            }
            // Branch order decides the status. A path that existed and threw gives ERROR. One that
            // existed, did not throw and still returned false gives UNKNOWN. A missing path gives
            // NOT_EXIST, with no deletion tried.
            val status = when {
                isExist && isDeleted -> DeleteStatus.SUCCESS
                !isExist -> DeleteStatus.NOT_EXIST
                error != null -> DeleteStatus.ERROR
                else -> DeleteStatus.UNKNOWN
            }
            emit(status.toDeleted(item))
            logger.logV(TAG, "Deleted item with status $status\n   isExist - $isExist\n   deleted operation - $isDeleted\n   deleted item - $item\n\n ")
        }
    }


    override suspend fun fetch(): Flow<TrashFileItem> = flow {
        // The walk starts only when the flow is collected, not when fetch is called.
        val file = File(Environment.getExternalStorageDirectory().absolutePath)
        getAllFilesRecursively(file)
    }

}
