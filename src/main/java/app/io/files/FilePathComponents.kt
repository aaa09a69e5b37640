/*
 * Pairs a path's root file with its ordered segment files.
 */
package app.io.files

import java.io.File

internal data class FilePathComponents(
    val root: File,
    val segments: List<File>
)
