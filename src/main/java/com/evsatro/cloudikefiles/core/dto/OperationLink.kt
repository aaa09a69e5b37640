/*
 * Link operation holding only a path, with its status fields inherited from OperationBase.
 */
package com.evsatro.cloudikefiles.core.dto

data class OperationLink(override val path: String) : OperationBase()
