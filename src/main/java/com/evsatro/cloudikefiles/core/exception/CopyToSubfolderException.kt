/*
 * IOException with message and cause that also keeps the source folder path.
 */
package com.evsatro.cloudikefiles.core.exception

import java.io.IOException

class CopyToSubfolderException(message: String, cause: Throwable, val sourceFolderPath: String) :
    IOException(message, cause)
