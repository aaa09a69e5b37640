/*
 * Runs one cleaner's clear on the items stored under its type in the given map; a missing or empty
 * list skips the call entirely.
 */
package com.evsatro.evsatro.ui.cleaner

import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.data.dto.TrashItem

internal class CleanJobAction(
    private val map: Map<CleanerType, List<TrashItem>>,
    private val type: CleanerType,
    private val cleaner: Cleaner
) {
    suspend fun run() {
        map[type]?.takeIf { it.isNotEmpty() }?.let { cleaner.clear(it) }
    }


}
