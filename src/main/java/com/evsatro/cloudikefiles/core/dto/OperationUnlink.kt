/*
 * Unlink operation holding only a path, with equality that ignores done and error.
 */
package com.evsatro.cloudikefiles.core.dto

data class OperationUnlink(override val path: String) : OperationBase()
