/*
 * Runs a group of cleaners through an analyze pass and then a clean pass, and merges their
 * separate states into one combined state flow. For each cleaner, analyze and clean start two
 * coroutines: one collects the cleaner's state flow into emit, and the other does the work. Once
 * all the work is done, the collectors are cancelled and each final state is emitted once more.
 * emit stores the latest state per cleaner type and rebuilds the combined state from all of them.
 * clean depends on an earlier analyze, because it matches items only against the cleaners that the
 * last analyze stored.
 */
package com.evsatro.cloudikecleaner.core.launcher

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.data.dto.TrashItem
import com.evsatro.cloudikecleaner.tool.beautyTime
import com.evsatro.cloudikecleaner.tool.isOurScope
import com.evsatro.cloudikecleaner.tool.condition.Condition
import com.evsatro.cloudikecleaner.tool.condition.ConditionManager
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class CleanerLauncherImpl @Inject constructor(
    private val logger: LoggerWrapper,
    private val conditionManager: ConditionManager,
) : CleanerLauncher {

    companion object {

        private const val TAG = "Launcher"
    }

    private val _state: MutableStateFlow<CleanerState> =
        MutableStateFlow(CleanerState.Inactive)

    override val stateFlow: StateFlow<CleanerState> = _state.asStateFlow()

    /**
     * Cleaners from the latest analyze call; clean matches items only against this list.
     */
    private val cleanerList = mutableListOf<Cleaner>()

    /**
     * Latest state per cleaner type. Two cleaners with the same type share one entry, so the later
     * state overwrites the earlier one.
     */
    private val stateBuffer = mutableMapOf<CleanerType, CleanerState>()

    @Synchronized
    private fun emit(targetType: CleanerType, cleanerState: CleanerState) {
        // Writes the buffer and then rebuilds the combined state. The method is synchronized, so
        // the update from one collector never interleaves with another's.
        stateBuffer[targetType] = cleanerState
        when {
            // An empty buffer also matches here and yields Inactive.
            stateBuffer.all { it.value is CleanerState.Inactive } ->
                CleanerState.Inactive

            // Checked before "all Analyzed" so the launcher stays in Analyzing while any cleaner
            // still runs. Only finished cleaners add to the totals. For example, one cleaner
            // Analyzed with 3 items of 10 bytes each and one still Analyzing gives
            // Analyzing(itemCount = 3, size = 30).
            stateBuffer.any { it.value is CleanerState.Analyzing } ->
                stateBuffer.map { (_, state) ->
                    when (state) {
                        is CleanerState.Analyzed<*> -> {
                            state.items.count() to state.items.sumOf { it.size }
                        }
                        else -> 0 to 0L
                    }
                }.reduce { acc, pair ->
                    acc.first + pair.first to acc.second + pair.second
                }.let {
                    CleanerState.Analyzing(
                        itemCount = it.first,
                        size = it.second,
                    )
                }

            // Reached only when no cleaner is still Analyzing. The item lists are flattened: lists
            // of 2 and 3 items give one Analyzed holding 5 items.
            stateBuffer.all { it.value is CleanerState.Analyzed<*> } ->
                stateBuffer.map { (_, state) ->
                    (state as CleanerState.Analyzed<*>).items
                }.flatten().let {
                    CleanerState.Analyzed(it)
                }

            // Same merging as for Analyzing: only cleaners already Cleaned count towards
            // itemCount and size.
            stateBuffer.any { it.value is CleanerState.Cleaning } ->
                stateBuffer.map { (_, state) ->
                    when (state) {
                        is CleanerState.Cleaned<*> -> {
                            state.items.count() to state.items.sumOf { it.size }
                        }
                        else -> 0 to 0L
                    }
                }.reduce { acc, pair ->
                    acc.first + pair.first to acc.second + pair.second
                }.let {
                    CleanerState.Cleaning(
                        itemCount = it.first,
                        size = it.second,
                    )
                }

            // Reached only when no cleaner is still Cleaning.
            stateBuffer.all { it.value is CleanerState.Cleaned<*> } ->
                stateBuffer.map { (_, state) ->
                    (state as CleanerState.Cleaned<*>).items
                }.flatten().let {
                    CleanerState.Cleaned(it)
                }

            else -> null
        }?.also {
            // Any other mix, such as one Analyzed and one Inactive, matches no branch and yields
            // null, so the previous combined state stays unchanged.
            _state.value = it
        }?.also {
            logger.logV(TAG, "Emit state: ${_state.value}")
        }
    }

    /**
     * @return true if NOT [CleanerState.Analyzing] or [CleanerState.Cleaning]
     * */
    private fun isAvailableToRun(state: CleanerState): Boolean {
        return state !is CleanerState.Analyzing && state !is CleanerState.Cleaning
    }

    override suspend fun analyze(cleaners: List<Cleaner>, isFullRefresh: Boolean) =
        coroutineScope {
            coroutineContext.isOurScope()
            // Both checks run before any field or state is touched.
            conditionManager.check(Condition.PREPARED_FOR_WORK)

            // Skipped only when the launcher is busy while every given cleaner is idle
            if (isAvailableToRun(_state.value)
                || !cleaners.all { isAvailableToRun(it.stateFlow.value) }
            ) {
                logger.logV(
                    TAG, buildString {
                        append("Start of the common analyze process")
                        appendLine()
                        append("   cleaners:")
                        append(
                            cleaners.mapIndexed { index, cleaner ->
                                "\n        ${index + 1}. ${cleaner.cleanerType}"
                            }.joinToString(separator = "")
                        )
                        appendLine()
                        append("    is full refresh - ")
                        append(isFullRefresh)
                        appendLine()
                        append(" ")
                    }
                )

                // Replaces the stored cleaners so that the next clean groups items by this set.
                cleanerList.clear()
                cleanerList.addAll(cleaners)

                stateBuffer.clear()
                // Set directly instead of through emit. The launcher therefore reports Analyzing
                // with zero totals right away, even while the buffer is still empty.
                _state.value = CleanerState.Analyzing()

                val startTime = System.currentTimeMillis()
                // Each cleaner's current state is buffered before its collector starts. The map
                // returns only the async Deferreds, so awaitAll waits for every analysis, and a
                // failure in one fails the whole scope.
                cleaners.map { cleaner ->
                    emit(cleaner.cleanerType, cleaner.stateFlow.value)
                    launch {
                        cleaner.stateFlow.collect {
                            // Suspends before each emit so other coroutines can run between state
                            // updates.
                            yield()
                            emit(cleaner.cleanerType, it)
                        }
                    }
                    async {
                        cleaner.analyze(isFullRefresh)
                    }
                }.awaitAll()
                // A collector of a StateFlow never completes by itself. Without this cancel,
                // coroutineScope would wait on the collectors forever.
                coroutineContext.job.children.forEach { it.cancelAndJoin() }
                // Re-emits the final states, because the cancelled collectors may not have
                // forwarded the last updates.
                cleaners.forEach { emit(it.cleanerType, it.stateFlow.value) }
                // Includes the time spent cancelling the collectors.
                val elapsedTime = System.currentTimeMillis() - startTime

                logger.logI(
                    TAG, buildString {
                        append("Completion of the common analyze process")
                        appendLine()
                        append("   elapsed time - ")
                        append(beautyTime(elapsedTime))
                        appendLine()
                        append("   cleaners:")
                        append(
                            cleaners.mapIndexed { index, cleaner ->
                                "\n        ${index + 1}. ${cleaner.cleanerType}"
                            }.joinToString(separator = "")
                        )
                        appendLine()
                        append("    is full refresh - ")
                        append(isFullRefresh)
                        appendLine()
                        append(" ")
                    }
                )
            }
        }

    override suspend fun clean(items: List<TrashItem>) = coroutineScope {
        coroutineContext.isOurScope()
        conditionManager.check(Condition.PREPARED_FOR_WORK)

        // Pairs each stored cleaner with the items of its type and drops cleaners that have no
        // items. Items whose type matches none of the stored cleaners are left out and never
        // cleaned.
        val itemsToCleanerList = cleanerList.map { cleaner ->
            cleaner to items.filter { it.cleanerType == cleaner.cleanerType }
        }.filter { it.second.isNotEmpty() }

        // Skipped only when the launcher is busy while every involved cleaner is idle
        if (isAvailableToRun(_state.value)
            || !itemsToCleanerList.all { isAvailableToRun(it.first.stateFlow.value) }
        ) {
            logger.logI(TAG, "Start of the common cleaning process")

            // Only the cleaners involved here get buffer entries again, so the results of
            // uninvolved cleaners no longer count in the combined state.
            stateBuffer.clear()
            // Like analyze, this shows Cleaning with zero totals before any cleaner reports.
            _state.value = CleanerState.Cleaning()

            // No current state is emitted before collecting, unlike analyze. The collector's first
            // value, the StateFlow's current state, fills the entry instead.
            itemsToCleanerList.map { (cleaner, itemsToClean) ->
                launch {
                    cleaner.stateFlow.collect {
                        emit(cleaner.cleanerType, it)
                    }
                }
                async {
                    cleaner.clear(itemsToClean)
                }
            }.awaitAll()
            // Stops the state collectors, which would otherwise keep the scope from returning.
            coroutineContext.job.children.forEach { it.cancelAndJoin() }
            // Emits the final state of each involved cleaner after cancellation, so the combined
            // state reflects the finished results.
            itemsToCleanerList.forEach { (cleaner, _) ->
                emit(cleaner.cleanerType, cleaner.stateFlow.value)
            }

            logger.logI(TAG, "Completion of the common cleaning process")
        }
    }
}
