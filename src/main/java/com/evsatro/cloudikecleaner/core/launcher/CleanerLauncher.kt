/*
 * Contract for running cleaners: suspending analyze and clean calls do the work, and callers
 * observe progress through the state flow.
 */
package com.evsatro.cloudikecleaner.core.launcher

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.data.dto.TrashItem
import kotlinx.coroutines.flow.StateFlow

interface CleanerLauncher {
    val stateFlow: StateFlow<CleanerState>

    suspend fun analyze(cleanerSet: List<Cleaner>, quick: Boolean): Unit
    suspend fun clean(trashItemList: List<TrashItem>): Unit
}
