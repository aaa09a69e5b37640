/*
 * Manages JSON working files under per-purpose folders in the app's primary external files
 * directory. Callers get a fresh path from prepareFile, which creates the folder and removes any
 * older file of that name. dirToStory can later archive a folder's contents into a sibling ".last"
 * folder. Every path is built from the first entry of getExternalFilesDirs, and an IOException is
 * raised when that entry is missing.
 */
package com.evsatro.cloudikecontacts.core.tools

import androidx.core.content.ContextCompat

import com.evsatro.cloudikecontacts.core.ContactManager

import java.io.File
import java.io.IOException

internal object UpdatesStorage {

    enum class FileType(val value: String) { Download("download.json"), Update("update.json") }

    const val DIR_BACKUP = "backup"
    const val DIR_RESTORE = "restore"

    private const val LAST_SUFFIX = ".last"

    const val DIR_RECOVER = "recover"

    /**
     * Entry 0 is the primary external storage. It can be null while storage is unavailable, and
     * that case becomes an IOException here.
     */
    private fun getLocalRootDirPath(needsTrail: Boolean = true): String =
        ContextCompat.getExternalFilesDirs(ContactManager.context, null)[0]
            ?.absolutePath
            ?.let { if (needsTrail) it + File.separatorChar else it }
            ?: throw IOException(
                "Failed to mount external files directory. " +
                        "Please make sure your device is not connected to any external device. " +
                        "If this is not the case try to reboot your device to eliminate this problem."
            )

    private fun getUpdatesDirPath(needsTrail: Boolean = true, dirName: String): String {
        val path = getLocalRootDirPath() + dirName
        return if (needsTrail) path + File.separatorChar else path
    }

    // Moves the files of the given dir into a sibling dir with the ".last" suffix.
    fun dirToStory(dirName: String) {
        val dirFrom = File(getUpdatesDirPath(dirName = dirName))
        if (!dirFrom.exists()) return

        val dirTo = File(getUpdatesDirPath(dirName = dirName + LAST_SUFFIX))
        // File.delete removes a directory only when it is empty, so a non-empty ".last" folder
        // stays and mkdirs reuses it.
        dirTo.delete()
        dirTo.mkdirs()

        val numsFiles = dirFrom.listFiles()!!
        if (numsFiles.isEmpty()) return

        // Each file is copied and then deleted. For example, backup/update.json becomes
        // backup.last/update.json.last, and copyTo overwrites a same-named file left from an
        // earlier run.
        numsFiles.forEach { numFile ->
            val newFile = File("${dirTo.path}${File.separator}${numFile.name}$LAST_SUFFIX")
            numFile.copyTo(newFile, true)
            numFile.delete()
        }

        dirFrom.delete()
    }

    private fun prepareFileUrl(type: FileType, dirName: String): File =
        File(getUpdatesDirPath(dirName = dirName) + type.value).also {
            if (it.exists()) it.delete()
        }

    fun prepareFile(type: FileType, dirName: String): File {
        // mkdirs runs first so the returned path's parent exists. The file itself is never
        // created, only cleared.
        File(getUpdatesDirPath(dirName = dirName)).mkdirs()
        return prepareFileUrl(type, dirName).also { if (it.exists()) it.delete() }
    }

}
