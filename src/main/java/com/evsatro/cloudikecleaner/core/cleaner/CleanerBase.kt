/*
 * Gives cleaners a shared state holder: subclasses write _state and observers read the read-only
 * stateFlow view, which starts at Inactive.
 */
package com.evsatro.cloudikecleaner.core.cleaner

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class CleanerBase : Cleaner {

    /**
     * Subclasses that don't override this stay UNKNOWN, and no getCleaner lookup for another type
     * will find them.
     */
    override val cleanerType: CleanerType = CleanerType.UNKNOWN

    val _state = MutableStateFlow<CleanerState>(CleanerState.Inactive)
    override val stateFlow: StateFlow<CleanerState> = _state.asStateFlow()
}
