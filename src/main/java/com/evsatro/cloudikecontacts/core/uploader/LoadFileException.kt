/*
 * Exception for failures while reading a file for upload, built from a message or a cause.
 */
package com.evsatro.cloudikecontacts.core.uploader

import java.io.IOException

class LoadFileException : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
