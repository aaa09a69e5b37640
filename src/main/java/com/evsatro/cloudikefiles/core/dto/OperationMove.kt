/*
 * Move operation with a source path and a destination, equal only when both strings match.
 */
package com.evsatro.cloudikefiles.core.dto

data class OperationMove(
    override val path: String,
    val destination: String
) : OperationBase()
