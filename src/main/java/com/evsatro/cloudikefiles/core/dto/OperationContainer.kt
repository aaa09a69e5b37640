package com.evsatro.cloudikefiles.core.dto

import sd.u_2

/**
 * Operation equality ignores done and error, so containers compare by operation fields.
 */
data class OperationContainer(
    val operation: OperationBase,
    val single: u_2<FileItem>
)
