/*
 * Copy operation holding a source path and a destination, both compared in equality.
 */
package com.evsatro.cloudikefiles.core.dto

data class OperationCopy(
    override val path: String,
    val destination: String
) : OperationBase()
