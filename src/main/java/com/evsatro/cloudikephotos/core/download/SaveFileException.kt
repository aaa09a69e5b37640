/*
 * I/O error for destination setup failures, built from a message or cause.
 */
package com.evsatro.cloudikephotos.core.download

import java.io.IOException

class SaveFileException : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
