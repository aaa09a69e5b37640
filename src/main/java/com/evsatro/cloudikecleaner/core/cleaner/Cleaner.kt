/*
 * Contract for one kind of cleaner, which analyzes and clears items and publishes its progress and
 * results through stateFlow.
 */
package com.evsatro.cloudikecleaner.core.cleaner

import com.evsatro.cloudikecleaner.data.dto.TrashItem

import kotlinx.coroutines.flow.StateFlow

interface Cleaner {

    val cleanerType: CleanerType

    val stateFlow: StateFlow<CleanerState>

    suspend fun analyze(force: Boolean)

    suspend fun <T : TrashItem> clear(items: List<T>)
}
