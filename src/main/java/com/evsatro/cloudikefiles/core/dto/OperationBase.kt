/*
 * Sealed, serializable base for file operations: each subclass supplies its own path, and every
 * subclass shares the mutable done and error status.
 */
package com.evsatro.cloudikefiles.core.dto

import java.io.Serializable

sealed class OperationBase : Serializable {
    abstract val path: String
    /**
     * These are declared in the body, so subclass data-class equals, hashCode and copy ignore
     * them, and copy resets them to false and null.
     */
    var done: Boolean = false
    var error: Throwable? = null
}
