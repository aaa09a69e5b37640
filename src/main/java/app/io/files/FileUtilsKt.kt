/*
 * Adds File helpers: recursive delete walking bottom-up so contents go before their directory, and
 * name splits at the last dot.
 */
package app.io.files

import java.io.File

fun File.deleteRecursively(): Boolean {
    var res = true
    FileTreeWalk(this).forEach { file ->
        if (!file.delete() && file.exists()) res = false
    }
    return res
}

val File.fileExtension: String
    get() = this.name.substringAfterLast('.', "")

val File.fileNameWithoutExtension: String
    get() = this.name.substringBeforeLast(".")
