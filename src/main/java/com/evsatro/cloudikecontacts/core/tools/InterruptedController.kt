package com.evsatro.cloudikecontacts.core.tools

/**
 * Polled by long-running steps (loading, downloading, creating contacts); true once the task that
 * owns them is cancelled.
 */
interface InterruptedController {
    val isInterrupted: Boolean
}
