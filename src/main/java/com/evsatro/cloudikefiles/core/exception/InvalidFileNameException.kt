/*
 * Reports a file name that breaks a rule, giving the rule as code plus whichever of uri, localPath
 * and name are known.
 */
package com.evsatro.cloudikefiles.core.exception

import android.net.Uri

import java.io.IOException

class InvalidFileNameException(val code: ErrorCode, val uri: Uri?, val localPath: String?, val name: String?) : IOException() {
    enum class ErrorCode {
        INVALID_LENGTH,
        STARTS_WITH_SPACE,
        ENDS_WITH_DOT,
        ENDS_WITH_SPACE,
        INVALID_SYMBOLS
    }
}
