/*
 * Create operation identified by its path alone, with no other arguments.
 */
package com.evsatro.cloudikefiles.core.dto

data class OperationCreate(override val path: String) :
    OperationBase()
