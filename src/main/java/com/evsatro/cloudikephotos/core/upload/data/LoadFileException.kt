/*
 * IOException built either from a message or by wrapping a cause.
 */
package com.evsatro.cloudikephotos.core.upload.data

import java.io.IOException

class LoadFileException : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
