/*
 * Merges the state flows of every cleaner in CleanerHelper into one SelectionState stream for the
 * cleaner screen. At construction it starts one collector per cleaner in viewModelScope, and each
 * emission is mapped to a SelectionState. For the Analyzed, Cleaned and Inactive cases the
 * collector rereads the current value of every cleaner's flow before publishing. Writes from all
 * collectors go to the same flow, so the most recent write wins.
 */
package com.evsatro.evsatro.ui.cleaner

import androidx.lifecycle.ViewModel
import cleaner.SelectionState
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope

class CleanerRootVM : ViewModel() {
    /**
     * Holds Idle until some cleaner emits a handled state.
     */
    private val _uiState = MutableStateFlow<SelectionState>(SelectionState.Idle)
    val uiState = _uiState.asStateFlow()
    var dialog: androidx.appcompat.app.AlertDialog? = null

    init {
        // One collector per cleaner, cancelled with viewModelScope; the map is walked only here,
        // so cleaners added afterwards are never collected.
        CleanerHelper.cleaners.forEach { (key, cleaner) ->
            viewModelScope.launch {
                cleaner.stateFlow.collect { cleanerState ->
                    when (cleanerState) {
                        is CleanerState.Analyzing -> {
                            // Any single cleaner entering analysis sets All, whatever the other
                            // cleaners are doing.
                            _uiState.value = SelectionState.All
                        }

                        is CleanerState.Analyzed<*> -> {
                            // Publish the total size only once every cleaner has been analyzed
                            var totalRemoved = 0L
                            var isOtherAnalyzed = true
                            // Reads current values, including the cleaner that just emitted; e.g.
                            // two Analyzed cleaners with items of 100 and 50 bytes give
                            // Partial(150).
                            CleanerHelper.cleaners.forEach { (key, cleaner) ->
                                when (val state = cleaner.stateFlow.value) {
                                    is CleanerState.Analyzed<*> -> {
                                        val items = state.items
                                        if (items != null) {
                                            // Adds the sizes of every found item across cleaners.
                                            items.forEach { totalRemoved += it.size }
                                        } else {
                                            // Null items count as not analyzed, so nothing is
                                            // published for this emission.
                                            isOtherAnalyzed = false
                                        }
                                    }

                                    else -> isOtherAnalyzed = false
                                }
                            }
                            // If any cleaner is still in another state, the previous uiState
                            // stays.
                            if (isOtherAnalyzed) _uiState.value = SelectionState.Partial(totalRemoved)
                        }

                        is CleanerState.Cleaning -> {
                            _uiState.value = SelectionState.None
                        }

                        is CleanerState.Cleaned<*> -> {
                            // Sum freed bytes once no cleaner is still working; analyzed ones count as done
                            var totalRemoved = 0L
                            var isAnalyzedOrCleaned = true
                            CleanerHelper.cleaners.forEach { (key, cleaner) ->
                                when (val state = cleaner.stateFlow.value) {
                                    is CleanerState.Cleaned<*> -> {
                                        // Only Cleaned cleaners add bytes; e.g. Cleaned items of
                                        // 30 and 20 with one Analyzed cleaner give Custom(50).
                                        state.items.forEach { totalRemoved += it.size }
                                    }

                                    is CleanerState.Analyzed<*> -> {}
                                    else -> isAnalyzedOrCleaned = false
                                }
                            }
                            if (isAnalyzedOrCleaned) _uiState.value = SelectionState.Custom(totalRemoved)
                        }

                        is CleanerState.Inactive -> {
                            // Idle is restored only when every cleaner is Inactive.
                            val allInactive =
                                CleanerHelper.cleaners.all { it.value.stateFlow.value is CleanerState.Inactive }
                            if (allInactive) _uiState.value = SelectionState.Idle
                        }

                        else -> {}
                    }
                    // Runs for every emission, including states the when ignores.
                    logVerbose(
                        "CleanerRootVM",
                        "${cleaner.cleanerType} cleaner state $cleanerState"
                    )
                }
            }
        }
    }
}
