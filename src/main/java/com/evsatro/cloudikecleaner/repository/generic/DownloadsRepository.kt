/*
 * Lists files from the MediaStore Downloads collections and deletes chosen items through the
 * content resolver, reporting one status per item. fetch queries the external, then the internal
 * Downloads URI and emits an item for each row whose path is not a directory. Each item carries a
 * content URI built from its row id, which delete later passes to the resolver. After deleting,
 * delete removes empty directories under the public Downloads folder.
 */
package com.evsatro.cloudikecleaner.repository.generic

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.data.dto.TrashFileItem
import com.evsatro.cloudikecleaner.data.internaldto.DeleteResultDto
import com.evsatro.cloudikecleaner.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.tool.deleteEmptyDirectoriesRecursively
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import com.evsatro.cloudikecleaner.tool.toDeleted
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.yield

class DownloadsRepository @Inject constructor(
    private val context: Context,
    private val logger: LoggerWrapper,
) : GenericRepository {
    /**
     * Existence is read before the resolver call. An exception wins over every other outcome. A
     * file that existed and lost at least one row is SUCCESS, and a file that was already missing
     * is NOT_EXIST. For example, exist=true with 0 rows gives UNKNOWN.
     */
    override suspend fun delete(content: List<TrashFileItem>) = flow<DeleteResultDto> {
        content.forEach {
            // Lets a cancelled collector stop the loop between items.
            yield()
            val file = File(it.path)
            val exist = file.exists()
            val result = runCatching {
                // An item with a null uri throws here, and runCatching turns that into an ERROR
                // status instead of ending the flow.
                context.contentResolver.delete(it.uri!!, null, null)
            }.onFailure { ex ->
                logger.logE(
                    TAG,
                    "Catch exception during removal item\n   item - $it!\n\n ",
                    ex,
                )
            }
            val ex = result.exceptionOrNull()
            // A failed call counts as zero deleted rows.
            val deletedRows = result.getOrDefault(0)

            val status = when {
                ex != null -> {
                    DeleteStatus.ERROR
                }

                exist && deletedRows > 0 -> {
                    DeleteStatus.SUCCESS
                }

                !exist -> {
                    DeleteStatus.NOT_EXIST
                }

                else -> {
                    DeleteStatus.UNKNOWN
                }
            }
            val deleteResult = status.toDeleted(it)
            emit(deleteResult)
            logger.logV(
                TAG,
                "Deleted item with status $status\n" +
                        "   isExist - $exist\n" +
                        "   deleted item - $it\n\n ",
            )
        }

        // Delete empty directories
        val downloadDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                ?: return@flow
        // Runs only after every item has been handled. A null Downloads directory, or a null
        // listing from an unreadable folder, skips this cleanup.
        downloadDir.listFiles()?.forEach {
            deleteEmptyDirectoriesRecursively(it)
        }
    }

    /**
     * External rows are emitted before internal ones, and the second query starts only after the
     * first cursor is closed by use.
     */
    override suspend fun fetch(): Flow<TrashFileItem> = flow {
        logger.logV(TAG, "Fetch: Start fetch")
        runQuery(MediaStore.Downloads.EXTERNAL_CONTENT_URI)
        runQuery(MediaStore.Downloads.INTERNAL_CONTENT_URI)
    }

    private suspend fun FlowCollector<TrashFileItem>.runQuery(uri: Uri) {
        return context.contentResolver.query(
            uri,
            arrayOf(
                MediaStore.Downloads._ID,
                MediaStore.Downloads.SIZE,
                MediaStore.Downloads.DATA,
                MediaStore.Downloads.DISPLAY_NAME,
            ),
            null,
            null,
            null,
        ).use { cursor ->
            if (cursor == null || cursor.count <= 0) return

            // A null or empty cursor has already returned. getColumnIndexOrThrow throws if the
            // provider lacks one of the projected columns.
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)
            val dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATA)
            val displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)

            while (cursor.moveToNext()) {
                yield()
                val name = cursor.getString(displayNameIndex)
                val size = cursor.getLong(sizeColumn)
                val data = cursor.getString(dataIndex)
                val id = cursor.getLong(idColumn)
                // Appending the row id to the queried collection URI gives the per-item URI that
                // delete uses.
                val contentUri = ContentUris.withAppendedId(uri, id)

                val item = TrashFileItem(name, size, CleanerType.DOWNLOAD, data, contentUri)
                // Rows whose DATA path points to a directory are dropped, so neither delete nor
                // any collector sees them.
                if (!File(item.path).isDirectory) {
                    emit(item)
                    logger.logV(
                        TAG,
                        "Item from downloads media store:\n" +
                                "   uri - ${item.uri}\n" +
                                "   size - ${item.size}\n" +
                                "   path - '${item.path}'\n" +
                                "   name - ${item.name}\n ",
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "DownloadRepo"
    }
}
