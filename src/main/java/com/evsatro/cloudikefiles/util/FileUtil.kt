/*
 * File-name and directory helpers. The extension lookup ignores dots that belong to a parent
 * folder. getFolderSize and getPlainListOfFiles walk the tree recursively, returning 0 or an empty
 * list for a missing or unreadable directory.
 */
package com.evsatro.cloudikefiles.util

import java.io.File

object FileUtil {
    internal val invalidFileNameSymbolsRegex = "[\\\\:?*<>\"|]+".toRegex()

    private fun indexOfExtension(s: String?): Int {
        if (s == null) return -1
        val extensionPosition = s.lastIndexOf(".")
        // A dot before the last separator belongs to a folder, so "/a.b/c" has no extension.
        return if (s.lastIndexOf(File.separator) > extensionPosition) {
            -1
        } else extensionPosition
    }

    /**
     * Gets the extension of a file name, like "png" or "jpg".
     *
     * @param path Absolute path or name of the file.
     * @return Extension without the dot("."); "" if there is no extension;
     * null if path was null.
     */
    fun getFileExtension(path: String?): String? {
        if (path == null) {
            return null
        }
        val extensionPosition = indexOfExtension(path)
        // "/x/photo.png" gives "png", while "/x/photo" gives "".
        return if (extensionPosition == -1) "" else path.substring(extensionPosition + 1)
    }

    fun getFolderSize(dir: File, exceptions: ArrayList<File>? = null): Long {
        var result: Long = 0
        if (!dir.exists() || !dir.canRead()) {
            return result
        }
        // A plain file passed in is counted by its own length.
        if (dir.isFile) return dir.length()
        dir.listFiles()?.let { files ->
            if (files.isEmpty()) {
                return 0
            }
            for (file in files) {
                // Exclusions apply only to direct children, because the recursive call passes no
                // exceptions list.
                if (exceptions == null || !exceptions.contains(file)) {
                    result += if (file.isFile) file.length() else getFolderSize(file)
                }
            }
        }
        return result
    }

    internal fun getFreeSpace(dir: File): Long {
        return dir.freeSpace
    }

    internal fun getPlainListOfFiles(dir: File): List<File> {
        val result = mutableListOf<File>()
        if (!dir.exists() || !dir.canRead()) {
            return result
        }
        dir.listFiles()?.let { files ->
            for (child in files) {
                // Folders are flattened into their files, so the returned list never contains a
                // directory.
                if (child.isDirectory) {
                    result.addAll(getPlainListOfFiles(child))
                } else {
                    result.add(child)
                }
            }
        }
        return result
    }
}
