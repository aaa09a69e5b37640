/*
 * Pairs an operation with an RxJava Single that emits one FileItem or an error.
 */
package com.evsatro.cloudikefiles.core.dto

import io.reactivex.Single

data class OperationContainer(
    val operation: OperationBase,
    val single: Single<FileItem>
)
