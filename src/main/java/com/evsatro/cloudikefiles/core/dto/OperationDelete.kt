/*
 * Delete operation keyed only by path, so two with the same path compare equal.
 */
package com.evsatro.cloudikefiles.core.dto

data class OperationDelete(override val path: String) :
    OperationBase()
