/*
 * IOException with message and cause that also keeps the source file path.
 */
package com.evsatro.cloudikefiles.core.exception

import java.io.IOException

class AlreadyExistsException(message: String, cause: Throwable, val sourceFilePath: String) :
    IOException(message, cause)
