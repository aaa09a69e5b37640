/*
 * Runs an analyze-then-clear cycle for one cleaner type over a GenericRepository and publishes
 * progress through the inherited _state. analyze streams items from repository.fetch into a list,
 * reports running counts and sizes, and stores the result in analyzedCache under mutex; a non-full
 * refresh only republishes that cache. clear sends just the TrashFileItem entries to
 * repository.delete, tallies each result by DeleteStatus, and publishes Cleaning progress and then
 * Cleaned. After clearing, it prunes deleted and missing files from the cache. Both methods first
 * call isOurScope on the coroutine context and check PREPARED_FOR_WORK and permissions, and on
 * cancellation they still publish a final state before rethrowing.
 */
package com.evsatro.cloudikecleaner.core.cleaner.generic

import com.evsatro.cloudikecleaner.core.cleaner.CleanerBase
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.data.dto.TrashFileItem
import com.evsatro.cloudikecleaner.data.dto.TrashItem
import com.evsatro.cloudikecleaner.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.repository.generic.GenericRepository
import com.evsatro.cloudikecleaner.tool.MiB
import com.evsatro.cloudikecleaner.tool.condition.Condition
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager
import com.evsatro.cloudikecleaner.tool.isOurScope
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspector
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

open class GenericCleaner(
    private val logger: LoggerWrapper,
    private val permissions: List<String>,
    private val conditionManager: ConditionManager,
    private val permissionInspector: PermissionInspector,
    private val repository: GenericRepository,
    override val cleanerType: CleanerType,
) : CleanerBase() {

    /**
     * Serializes every replacement and read of analyzedCache inside analyze and clear, so a prune
     * in clear cannot interleave with a store in analyze.
     */
    private val mutex = Mutex()
    /**
     * Holds the last analysis result that a non-full refresh republishes, and is pruned after each
     * clear. It starts empty, so a non-full analyze before any full one reports Analyzed with zero
     * files.
     */
    @Volatile private var analyzedCache: List<TrashFileItem> = emptyList()

    override suspend fun analyze(isFullRefresh: Boolean) {
        coroutineContext.isOurScope()

        conditionManager.check(Condition.PREPARED_FOR_WORK)
        permissionInspector.check(permissions) { "${cleanerType.name}: analyze process was failed!" }
        val resultList = ArrayList<TrashFileItem>()
        try {
            logger.logI(cleanerType.name, "Start of the analyze process [isFullRefresh = $isFullRefresh].")
            // This path skips fetching entirely and just wraps the current cache in Analyzed.
            if (!isFullRefresh) {
                // Reuse the result of the previous analysis
                _state.value = mutex.withLock {
                    logger.logI(cleanerType.name, "Completion of the analyze process with isFullRefresh = false." +
                            "\n   Analyze result:" +
                            "\n       files count - ${analyzedCache.size} units" +
                            "\n       overall files size - ${analyzedCache.sumOf { it.size } / MiB} mb" +
                            "\n ")
                    CleanerState.Analyzed(analyzedCache)
                }
                return
            }
            _state.value = CleanerState.Analyzing()
            val initTime = System.currentTimeMillis()
            // Each emitted item is appended, and progress is recomputed over the whole list. For
            // example, after items of 2 MiB and 3 MiB, the state is Analyzing(2, 5242880). yield
            // gives cancellation a chance between items.
            repository.fetch().onEach {
                yield()
                resultList.add(it)
                _state.value = CleanerState.Analyzing(resultList.size, resultList.sumOf { it.size })
            }
                .onCompletion {
                    _state.value = mutex.withLock {
                        analyzedCache = resultList
                        CleanerState.Analyzed(analyzedCache)
                    }
                }
                .catch {
                    _state.value = mutex.withLock {
                        analyzedCache = resultList
                        CleanerState.Analyzed(analyzedCache, it)
                    }
                    // Only cancellation propagates to the outer handler. Other errors stop here,
                    // so the completion log below still runs with the partial list.
                    if (it is CancellationException) throw it
                }
                .collect()

            // Integer division truncates, so 1999 ms is logged as 1 sec.
            val finalTime = System.currentTimeMillis() - initTime
            val size = resultList.sumOf { it.size }
            logger.logI(cleanerType.name, "Completion of the analyze process." +
                    "\n   Analyze result:" +
                    "\n       files count - ${resultList.size} units" +
                    "\n       overall files size - ${size / MiB} mb " +
                    "\n       elapsed time - ${finalTime / 1000} sec" +
                    "\n ")

        } catch (e: CancellationException) {
            // Cancellation keeps whatever was collected so far as both the cache and the published
            // state, then rethrows so the caller's coroutine still ends as cancelled.
            _state.value = mutex.withLock {
                analyzedCache = resultList
                CleanerState.Analyzed(analyzedCache)
            }
            logger.logI(cleanerType.name, "The analyze process was canceled. Return to state: ${_state.value}")
            throw e
        }
    }

    override suspend fun <T : TrashItem> clear(list: List<T>) {
        coroutineContext.isOurScope()

        conditionManager.check(Condition.PREPARED_FOR_WORK)
        permissionInspector.check(permissions) { "${cleanerType.name}: analyze process was failed!" }
        val cleanedFiles = ArrayList<TrashItem>()
        val nonExistedFiles = ArrayList<TrashItem>()
        val errorsList = ArrayList<TrashItem>()
        val nonValidList = ArrayList<TrashItem>()
        // Items that are not TrashFileItem are only logged and never passed to delete, so they
        // never appear in any result list.
        list.forEach { if (it !is TrashFileItem) nonValidList.add(it) }
        val files = list.filterIsInstance<TrashFileItem>()
        var processedItemsCount = 0
        var processedItemsSize = 0L
        try {
            logger.logI(
                cleanerType.name, "Start of the cleaning process" +
                        "\n   items:${files.mapIndexed { i, it -> "\n       ${i + 1}. $it" }.joinToString("")}" +
                        "   non valid items:${nonValidList.mapIndexed { i, it -> "\n       ${i + 1}. $it" }.joinToString("")}" +
                        "\n ")

            _state.value = CleanerState.Cleaning()
            val initTime = System.currentTimeMillis()
            repository.delete(files).onEach {
                yield()
                val value = it.value
                // Only SUCCESS advances progress. NOT_EXIST and ERROR are just recorded, and
                // UNKNOWN is ignored.
                when (it.status) {
                    DeleteStatus.SUCCESS -> {
                        processedItemsCount++
                        processedItemsSize += value.size
                        _state.value = CleanerState.Cleaning(processedItemsCount, processedItemsSize)
                        cleanedFiles.add(value)
                    }
                    DeleteStatus.NOT_EXIST -> nonExistedFiles.add(value)
                    DeleteStatus.ERROR -> errorsList.add(value)
                    DeleteStatus.UNKNOWN -> Unit
                }
            }
                .onCompletion {
                    _state.value = CleanerState.Cleaned(cleanedFiles)
                    // Files that were deleted or were already missing leave the cache, so a later
                    // non-full analyze does not offer them again. Files that failed with ERROR
                    // stay.
                    mutex.withLock { analyzedCache = analyzedCache.filter { it !in nonExistedFiles + cleanedFiles } }
                }
                .catch {
                    _state.value = CleanerState.Cleaned(cleanedFiles, it)
                    mutex.withLock { analyzedCache = analyzedCache.filter { it !in nonExistedFiles + cleanedFiles } }
                    // Rethrowing sends cancellation to the outer handler. Other delete errors end
                    // the flow here, and the method then logs completion normally.
                    if (it is CancellationException) throw it
                }
                .collect()

            val finalTime = System.currentTimeMillis() - initTime
            logger.logI(
                cleanerType.name, "Completion of the cleaning process" +
                        "\n   Cleaning result:" +
                        "\n       deleted files count - ${cleanedFiles.size}; size - ${cleanedFiles.sumOf { it.size } / 1048576f} mb " +
                        "\n       non existed files count - ${nonExistedFiles.size}; size - ${nonExistedFiles.sumOf { it.size } / 1048576f} mb " +
                        "\n       deleted files count - ${cleanedFiles.size}; size - ${cleanedFiles.sumOf { it.size } / 1048576f} mb " +
                        "\n       elapsed time - ${finalTime / 1000} sec" +
                        "\n ")

        } catch (e: CancellationException) {
            // On cancellation, the files cleaned so far are still published and pruned from the
            // cache before rethrowing.
            _state.value = CleanerState.Cleaned(cleanedFiles)
            mutex.withLock { analyzedCache = analyzedCache.filter { it !in nonExistedFiles + cleanedFiles } }
            logger.logI(cleanerType.name, "The cleaning process was canceled. Current state: ${_state.value}")
            throw e
        }
    }
}
