/*
 * Upload operation shaped like OperationDownload, so a changed progress makes an unequal copy.
 */
package com.evsatro.cloudikefiles.core.dto

data class OperationUpload(override val path: String, val progress: Float) : OperationBase()
