/*
 * Keeps a table of operation containers keyed by path, and every method holds the instance lock
 * through @Synchronized. Callers register a container with set, then mark it finished with
 * setDone, which can also record an error. Finally purgeDone removes it, and only entries already
 * marked done are removed. Completion is recorded by changing the container's operation in place,
 * not by replacing the map entry.
 */
package com.evsatro.cloudikefiles.core.operation

import com.evsatro.cloudikefiles.core.dto.OperationContainer
import com.evsatro.cloudikefiles.util.logDivider
import com.evsatro.cloudikelog.Logger
import io.reactivex.subjects.BehaviorSubject

internal class OperationBuffer {
    private val operationMap = HashMap<String, OperationContainer>()
    /**
     * A BehaviorSubject created with a default value replays the latest Unit to each new
     * subscriber, so subscribers are signalled at once. In this class, only set calls onNext.
     */
    val changeSubject = BehaviorSubject.createDefault(Unit)

    @Synchronized
    fun copyBuffer(): Map<String, OperationContainer> {
        // Only the map is copied; the containers are shared, so a later setDone is visible through
        // the copy.
        return HashMap(operationMap)
    }

    @Synchronized
    operator fun get(path: String): OperationContainer? {
        return operationMap[path]
    }

    @Synchronized
    fun set(path: String, container: OperationContainer) {
        // Replaces any container already stored for the same path.
        operationMap[path] = container
        Logger.main().v(TAG, "Add operation for path\n" +
                "   file path - '$path'\n" +
                "   operation type - ${container.operation}\n$logDivider")
            changeSubject.onNext(Unit)
    }

    @Synchronized
    fun setDone(path: String, e: Throwable? = null) {
        val container = operationMap[path]
        if (container != null) {
            // Passing a null e overwrites any earlier error, so the operation reads as a
            // successful finish.
            container.operation.error = e
            container.operation.done = true
            Logger.main().v(TAG, "Set done operation for path\n" +
                    "   path - '$path'\n" +
                    "   operation type - ${container.operation}\n" +
                    "   error - ${container.operation.error}\n$logDivider")
        } else Logger.main().v(TAG, "Set done operation: path not found '$path'")
    }

    @Synchronized
    fun setDone(pathList: List<String>, e: Throwable? = null) {
        var resultString = ""
        var notFoundString = ""
        // Paths with no entry are only gathered for the log message; nothing is thrown.
        pathList.forEach { path ->
            val container = operationMap[path]
            if (container != null) {
                container.operation.error = e
                container.operation.done = true
                resultString += "       $path - ${container.operation}\n"
            } else notFoundString += "       $path\n"
        }
        Logger.main().v(TAG, "Set done operation for path list\n" +
                "   successful set done operation for path list:\n" +
                resultString +
                "   not found operation for path list:\n" +
                notFoundString)
    }

    @Synchronized
    internal fun purgeDone(path: String) {
        val container = operationMap[path]
        // An entry that exists but is not yet done stays in the map and takes the "not found" log
        // branch.
        if (container != null && container.operation.done == true) {
            operationMap.remove(path)
            Logger.main().v(TAG, "Purge done operation for path\n" +
                    "   path - '$path'\n" +
                    "   operation - ${container.operation}\n$logDivider")
        } else Logger.main().v(TAG, "Operation purged: not found path - '$path'")
    }

    @Synchronized
    internal fun purgeDone(pathList: Set<String>) {
        var resultString = ""
        pathList.forEach { path ->
            val container = operationMap[path]
            // Entries not yet done are left in place and are left out of the log.
            if (container != null && container.operation.done == true) {
                operationMap.remove(path)
                resultString += "       $path - ${container.operation}\n"
            }
        }
        Logger.main().v(TAG, "Purge done operation result for path list\n" +
                "   done operation for path list:\n" +
                resultString)
    }

    companion object {
        private const val TAG = "OperationBuffer"
    }
}
