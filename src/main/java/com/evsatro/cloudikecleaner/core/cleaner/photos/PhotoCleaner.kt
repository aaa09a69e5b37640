/*
 * PhotoCleaner lists the local media files that the repository groups into duplicate nodes as
 * TrashPhotoItem entries, and deletes the ones the caller selects, reporting progress through
 * _state. analyze either replays the cached list or fetches nodes, flattens their local files into
 * items and publishes Analyzing progress, then stores the list in analyzedCache under
 * analyzedCacheMutex. clear fetches nodes again, splits off requested items that no node refers
 * to, runs each relevant node through nodeValidator and deletes the matching files, publishing
 * Cleaning progress and then Cleaned. Both methods first check the coroutine scope, the
 * PREPARED_FOR_WORK condition and permissions. On cancellation or a non-critical error they still
 * publish a final state from the partial results.
 */
package com.evsatro.cloudikecleaner.core.cleaner.photos

import android.os.Build
import com.evsatro.cloudikecleaner.core.cleaner.CleanerBase
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.Inspector
import com.evsatro.cloudikecleaner.data.dto.TrashItem
import com.evsatro.cloudikecleaner.data.dto.TrashPhotoItem
import com.evsatro.cloudikecleaner.data.internaldto.DeleteResultDto
import com.evsatro.cloudikecleaner.data.internaldto.LocalMediaFileDto
import com.evsatro.cloudikecleaner.data.internaldto.MediaNodeDto
import com.evsatro.cloudikecleaner.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.repository.photo.LibraryPhotoRepository
import com.evsatro.cloudikecleaner.tool.MiB
import com.evsatro.cloudikecleaner.tool.condition.Condition
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager
import com.evsatro.cloudikecleaner.tool.isCritical
import com.evsatro.cloudikecleaner.tool.isOurScope
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspector
import com.evsatro.cloudikecleaner.tool.toDeleted
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

class PhotoCleaner @Inject constructor(
    private val logger: LoggerWrapper,
    private val permissionInspector: PermissionInspector,
    private val conditionManager: ConditionManager,
    private val nodeValidator: Inspector<MediaNodeDto, List<LocalMediaFileDto>?>,
    private val repository: LibraryPhotoRepository
) : CleanerBase() {
    override val cleanerType: CleanerType = CleanerType.PHOTO

    /**
     * Used by both analyze and clear: on Android R and newer the broad storage-management
     * permission is required, on older versions write access to external storage.
     */
    private val permissions = listOf(
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE",
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            "android.permission.MANAGE_EXTERNAL_STORAGE"
        } else {
            "android.permission.WRITE_EXTERNAL_STORAGE"
        }
    )

    /**
     * Holds the last analyzed list; it is written only under analyzedCacheMutex, and clear prunes
     * deleted and invalid items from it, so a later non-full analyze reports only what remains.
     */
    @Volatile
    private var analyzedCache: List<TrashPhotoItem> = emptyList()
    private val analyzedCacheMutex = Mutex()

    /**
     * Sums the size of the item wrapped in each result with the given status; for example, two
     * SUCCESS results of 3 and 5 bytes and one ERROR result of 7 bytes give 8 for SUCCESS.
     */
    private fun List<DeleteResultDto>.bytesByStatus(status: DeleteStatus): Long =
        filter { it.status == status }
            .sumOf {
                it.value.size
            }

    private fun List<DeleteResultDto>.countByStatus(status: DeleteStatus): Int = count { it.status == status }

    /**
     * Times the repository fetch and logs a summary; the overall size multiplies each node's size
     * by its number of local files, and the integer division by MiB reports anything under one MiB
     * as 0.
     */
    private suspend fun fetchNodes(): List<MediaNodeDto> {
        val start = System.currentTimeMillis()
        val nodes = repository.fetch()
        logger.logV(
            cleanerType.name,
            "The result of getting nodes of duplicates from repository:\n" +
                "   node of duplicates count - ${nodes.size} units\n" +
                "   total local media items count - ${nodes.sumOf { it.localFiles.size }} units\n" +
                "   overall local media items size - ${nodes.sumOf { it.size * it.localFiles.size } / MiB} mb \n" +
                "   elapsed time - ${(System.currentTimeMillis() - start) / 1_000} sec"
        )
        return nodes
    }

    override suspend fun analyze(isFullRefresh: Boolean) {
        coroutineContext.isOurScope()
        conditionManager.check(Condition.PREPARED_FOR_WORK)
        permissionInspector.check(permissions) {
            cleanerType.name + ": analyze process was failed!"
        }
        val duplicates = mutableListOf<TrashPhotoItem>()
        try {
            logger.logI(cleanerType.name, "Start of the analyze process [isFullRefresh = $isFullRefresh]")
            // Without a full refresh the repository is not queried; before the first full analyze
            // the cache is empty, so an empty Analyzed state is published.
            if (!isFullRefresh) {
                _state.value = analyzedCacheMutex.withLock {
                    CleanerState.Analyzed(analyzedCache).also {
                        logger.logI(
                            cleanerType.name,
                            "The result of the analyze process from cache:\n" +
                                "   is reload photos from backend - $isFullRefresh [isFullRefresh]\n" +
                                "   duplicates from cache - ${analyzedCache.size}\n" +
                                "   overall duplicates size - ${analyzedCache.sumOf { it.size } / MiB} mb"
                        )
                    }
                }
                return
            }
            _state.value = CleanerState.Analyzing()
            val start = System.currentTimeMillis()

            try {
                val nodes = fetchNodes()
                val currentMediaList = mutableListOf<LocalMediaFileDto>()
                nodes.forEach { node -> currentMediaList.addAll(node.localFiles) }

                // The yield on each item lets cancellation stop the loop, and each published state
                // carries the running totals; for example, after items of 2 and 3 MiB it reports
                // itemCount 2 and a size of 5 MiB.
                currentMediaList.forEach { item ->
                    yield()
                    duplicates.add(
                        TrashPhotoItem(
                            name = item.name,
                            size = item.bytes,
                            localId = item.localId
                        )
                    )
                    _state.value = CleanerState.Analyzing(
                        itemCount = duplicates.size,
                        size = duplicates.sumOf { it.size }
                    )
                }
                // The new list fully replaces the cache; it is swapped in and published under the
                // same lock so readers never see one without the other.
                _state.value = analyzedCacheMutex.withLock {
                    analyzedCache = duplicates
                    CleanerState.Analyzed(analyzedCache)
                }
            } catch (e: Throwable) {
                // Critical errors are rethrown without changing the state. Other errors publish
                // the partial list together with the error. A cancellation is rethrown after that,
                // reaches the outer handler, and the partial list is published again, this time
                // without the error.
                when {
                    e.isCritical() -> {
                        logger.logE(cleanerType.name, "Critical exception!", e)
                        throw e
                    }
                    else -> {
                        _state.value = analyzedCacheMutex.withLock {
                            analyzedCache = duplicates
                            CleanerState.Analyzed(analyzedCache, e)
                        }
                        if (e is CancellationException) throw e
                    }
                }
            }

            val elapsedTime = System.currentTimeMillis() - start

            val foundDuplicatesSizeMb = duplicates.sumOf { it.size } / MiB

            logger.logI(
                cleanerType.name,
                "The result of the analyze process:\n" +
                    "   is reload photos from backend - $isFullRefresh [isFullRefresh]\n" +
                    "   duplicates found - ${duplicates.size}\n" +
                    "   overall duplicates size - $foundDuplicatesSizeMb mb \n" +
                    "   elapsed time - ${elapsedTime / 1_000} sec"
            )
        } catch (e: CancellationException) {
            // This handler also catches a cancellation raised before the inner try, including one
            // in the cache branch. In every case it stores whatever duplicates holds at that
            // point.
            _state.value = analyzedCacheMutex.withLock {
                analyzedCache = duplicates
                CleanerState.Analyzed(analyzedCache)
            }
            logger.logI(
                cleanerType.name,
                "The analyze process was canceled. Return to state: " +
                    _state.value
            )
            throw e
        }
    }

    override suspend fun <T : TrashItem> clear(items: List<T>) {
        coroutineContext.isOurScope()
        conditionManager.check(Condition.PREPARED_FOR_WORK)
        permissionInspector.check(permissions) {
            cleanerType.name + ": analyze process was failed!"
        }
        // Guards the deleted list and the progress computed from it; it is separate from
        // analyzedCacheMutex, which is reserved for the cache.
        val mutex = Mutex()
        val deleted = mutableListOf<DeleteResultDto>()
        val invalid = mutableListOf<TrashPhotoItem>()

        // Only TrashPhotoItem entries are processed; the other items are only counted in the start
        // log.
        val photoItems = items.filterIsInstance<TrashPhotoItem>()
        val notPhotoItems = items.filterNot { it is TrashPhotoItem }

        // Successful deletions and invalid items are both removed from the cache, but Cleaned
        // carries only the successful items.
        suspend fun emitCleaned(value: List<DeleteResultDto>, invalid: List<TrashPhotoItem>, e: Throwable? = null) {
            val items = value.filter { it.status == DeleteStatus.SUCCESS }.map { it.value }
            val result = invalid + items
            _state.value = analyzedCacheMutex.withLock {
                // Remove already cleared elements
                analyzedCache = analyzedCache.filter { it !in result }
                CleanerState.Cleaned(items, e)
            }
        }

        // nodeValidator returns the node's local files to act on, or null, in which case the node
        // is skipped. A file is deleted only if a requested item has the same localId. Every
        // result is recorded, but progress is published only after a success, using the count and
        // bytes of all successes so far.
        suspend fun clearNode(mutex: Mutex, dto: MediaNodeDto, items: List<TrashPhotoItem>) {
            val localImagesDto = nodeValidator.validate(dto) ?: return
            localImagesDto.forEach { mediaFile ->
                yield()
                val item = items.firstOrNull { item ->
                    item.localId == mediaFile.localId
                } ?: return@forEach
                val status = repository.delete(mediaFile)
                mutex.withLock { deleted.add(status.toDeleted(item)) }
                // If deletion was successful then emit a refreshed state
                if (status == DeleteStatus.SUCCESS) {
                    _state.value = mutex.withLock {
                        val success = deleted.countByStatus(status)
                        CleanerState.Cleaning(itemCount = success, size = deleted.bytesByStatus(status))
                    }
                }
            }
        }

        // Items that none of the fetched nodes refers to
        fun getUnusedFromContent(items: List<TrashPhotoItem>, nodes: List<MediaNodeDto>): List<TrashPhotoItem> {
            val mediaFileIds = nodes.flatMap { node -> node.localFiles }.mapNotNull { item ->
                items.firstOrNull { it.localId == item.localId }
            }
            // For example, requested items with localIds a, b and c against nodes that list files
            // a and c give [b].
            return items - mediaFileIds.toSet()
        }

        try {
            logger.logI(
                cleanerType.name,
                "Start of the cleaning process for ${items.size} items\n" +
                    "   valid items: ${photoItems.size} (are TrashPhotoItem instances)\n" +
                    "   non valid items: ${notPhotoItems.size} (are not TrashPhotoItem instances)"
            )
            _state.value = CleanerState.Cleaning()
            val start = System.currentTimeMillis()

            try {
                val nodes = fetchNodes()
                val unusedValue = getUnusedFromContent(photoItems, nodes)
                // Unused items are dropped so that only items referenced by a fetched node reach
                // clearNode; a node is kept if any of its local files matches one of them.
                val filteredPhotoItems = photoItems - unusedValue.toSet()
                val valid = nodes.filter { node ->
                    node.localFiles.any { item ->
                        filteredPhotoItems.any {
                            it.localId == item.localId
                        }
                    }
                }
                invalid.addAll(unusedValue)
                // The nodes are cleared one after another by forEach; no child coroutines are
                // launched inside this scope.
                coroutineScope {
                    yield()
                    valid.forEach { clearNode(mutex, it, filteredPhotoItems) }
                }
                // On normal completion the invalid items are removed from the cache along with the
                // successful deletions, even though they were never deleted.
                emitCleaned(deleted, invalid)
            } catch (e: Throwable) {
                // This mirrors analyze. Critical errors are rethrown without changing the state.
                // Other errors publish Cleaned with the error attached, and a cancellation then
                // goes on to the outer handler.
                when {
                    e.isCritical() -> {
                        logger.logE(cleanerType.name, "Critical exception!", e)
                        throw e
                    }
                    else -> {
                        emitCleaned(deleted, invalid, e)
                        if (e is CancellationException) throw e
                    }
                }
            }

            // The summary splits the recorded results by status. Invalid items are counted
            // separately because they never reach deleted. Each size is divided by MiB using
            // integer division.
            val elapsedTime = System.currentTimeMillis() - start
            val allDeleted = deleted.map { it.value }
            val successResults = deleted.filter { it.status == DeleteStatus.SUCCESS }.map { it.value }
            val notExistResult = deleted.filter { it.status == DeleteStatus.NOT_EXIST }.map { it.value }
            val errorsResult = deleted.filter { it.status == DeleteStatus.ERROR }.map { it.value }
            val unknownResult = deleted.filter { it.status == DeleteStatus.UNKNOWN }.map { it.value }
            val allDeletedSizeMb = allDeleted.sumOf { it.size } / MiB
            val successResultsSizeMb = successResults.sumOf { it.size } / MiB
            val notExistResultSizeMb = notExistResult.sumOf { it.size } / MiB
            val errorsResultSizeMb = errorsResult.sumOf { it.size } / MiB
            val unknownResultSizeMb = unknownResult.sumOf { it.size } / MiB
            val invalidSizeMb = invalid.sumOf { it.size } / MiB

            logger.logI(
                cleanerType.name,
                "Cleaning results:\n" +
                    "   invalid elements [count - ${invalid.size}; size $invalidSizeMb mb]\n" +
                    "   valid elements [count - ${allDeleted.size}; size $allDeletedSizeMb mb]:\n" +
                    "       success elements [count - ${successResults.size} items; size - $successResultsSizeMb mb]\n" +
                    "       not exist elements [count - ${notExistResult.size} items; size - $notExistResultSizeMb mb]\n" +
                    "       erroneous elements [count - ${errorsResult.size} items; size - $errorsResultSizeMb mb]\n" +
                    "       items with unknown status [count - ${unknownResult.size} items; size - $unknownResultSizeMb mb]\n" +
                    "   elapsed time - ${elapsedTime / 1_000} sec\n\n "
            )
        } catch (e: CancellationException) {
            // This also covers a cancellation raised outside the inner try. It prunes the cache of
            // whatever was deleted so far before the cancellation is rethrown.
            emitCleaned(deleted, invalid, e)
            logger.logI(
                cleanerType.name,
                "The cleaning process was canceled. Current state: " +
                    _state.value
            )
            throw e
        }
    }
}
