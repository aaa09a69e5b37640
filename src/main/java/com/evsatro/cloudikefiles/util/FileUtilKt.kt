package com.evsatro.cloudikefiles.util

import com.evsatro.cloudikefiles.core.exception.InvalidFileNameException
import java.io.File

/**
 * Returns the first failed rule in this order, or null. A 300-character name reports
 * INVALID_LENGTH even if it also has bad symbols.
 */
fun String.checkFileName(): InvalidFileNameException.ErrorCode? = when {
    length > 255 -> InvalidFileNameException.ErrorCode.INVALID_LENGTH
    startsWith(" ") -> InvalidFileNameException.ErrorCode.STARTS_WITH_SPACE
    endsWith(".") -> InvalidFileNameException.ErrorCode.ENDS_WITH_DOT
    endsWith(" ") -> InvalidFileNameException.ErrorCode.ENDS_WITH_SPACE
    FileUtil.invalidFileNameSymbolsRegex.containsMatchIn(this) -> InvalidFileNameException.ErrorCode.INVALID_SYMBOLS
    else -> null
}

/**
 * Returns the absolute path of the parent folder of this [String], or "/" if there is none.
 *
 * Example:
 * "/path/to/file" -> "/path/to"
 */
fun String.safeParentPath() = File(this).safeParentPath().absolutePath

/**
 * Returns a copy of this [String] with a single trailing slash.
 *
 * Example:
 * "/path/to/folder" -> "/path/to/folder/"
 */
fun String.safePathEnd() = "${(this.trimEnd('/'))}/"

/**
 * Falls back to root when there is no parent, e.g. for "file" or "/".
 */
fun File.safeParentPath() = this.parentFile ?: File("/")
