/*
 * Exception for a modified file; its message is optional and defaults to null.
 */
package com.evsatro.cloudikephotos.core.upload.data

class FileModifiedException(
    msg: String? = null
) : Exception(msg)
