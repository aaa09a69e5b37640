/*
 * Rename operation pairing path with newName, both taking part in equality and hashCode.
 */
package com.evsatro.cloudikefiles.core.dto

data class OperationRename(
    override val path: String,
    val newName: String
) : OperationBase()
