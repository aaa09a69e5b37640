/*
 * Reports how an operation ended: a result code, how many photos were processed, and the ids of
 * the photo items that succeeded.
 */
package com.evsatro.cloudikephotos.core.timeline

data class OperationResult(
    val code: Code,
    val numProcessedPhotos: Int,
    val successfulPhotoItemIds: List<String>
) {
    companion object {
        /**
         * Builds a neutral result of SUCCESS with zero processed photos and no successful ids.
         */
        fun default(): OperationResult {
            return OperationResult(Code.SUCCESS, 0, emptyList())
        }
    }

    enum class Code {
        SUCCESS,
        LOW_CLOUD_STORAGE,
        ANOTHER_ERROR
    }
}
