/*
 * Defines an IOException raised with either a plain message or an underlying cause.
 */
package com.evsatro.cloudikefiles.core.upload

import java.io.IOException

class LoadFileException : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
