/*
 * Wraps a path string around a java.io.File and caches its name and extension at construction,
 * while exists, isFile, lastModified and length query the file system again on every call.
 */
package com.evsatro.cloudikephotos.core.utils

import java.io.File

class BarredFile(val path: String) {

    private val file: File by lazy { File(path) }
    val name: String
    val extension: String

    init {
        name = file.name
        extension = file.extension
    }

    fun exists(): Boolean = file.exists()

    fun isFile() = file.isFile

    fun lastModified() = file.lastModified()

    fun length() = file.length()

    override fun toString(): String {
        return "path: '${path}', lastModified: ${lastModified()}, exists: ${exists()}, isFile: ${isFile()}"
    }

}
