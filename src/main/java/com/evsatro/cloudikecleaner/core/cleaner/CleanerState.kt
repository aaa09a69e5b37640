/*
 * Sealed set of states a cleaner reports. Analyzing and Cleaning carry a running item count and
 * size, both defaulting to zero. Analyzed and Cleaned carry the resulting item list.
 */
package com.evsatro.cloudikecleaner.core.cleaner

import com.evsatro.cloudikecleaner.data.dto.TrashItem

sealed class CleanerState {

    object Inactive : CleanerState()

    data class Analyzing(
        val itemCount: Int = 0,
        val size: Long = 0
    ) : CleanerState()

    /**
     * The optional error lets a list and a failure be reported together; null means no error was
     * recorded.
     */
    data class Analyzed<T : TrashItem>(
        val items: List<T>,
        val error: Throwable? = null
    ) : CleanerState()

    data class Cleaning(
        val itemCount: Int = 0,
        val size: Long = 0
    ) : CleanerState()

    data class Cleaned<T : TrashItem>(
        val items: List<T>,
        val error: Throwable? = null
    ) : CleanerState()
}
