/*
 * Pairs the backend and local scan states, each moving from NOT_STARTED through RUNNING to
 * SUCCEEDED or FAILED; default() gives NOT_STARTED for both.
 */
package com.evsatro.cloudikephotos.core.timeline

data class ScanStatus(
    val backendScanStatus: Status,
    val localScanStatus: Status
) {
    enum class Status {
        NOT_STARTED,
        RUNNING,
        SUCCEEDED,
        FAILED,
    }

    companion object {
        fun default(): ScanStatus {
            return ScanStatus(Status.NOT_STARTED, Status.NOT_STARTED)
        }
    }
}
