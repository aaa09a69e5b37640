/*
 * Builds the list of app directory paths: the parent of each app-specific external files
 * directory, followed by the parent of the internal files directory. It logs the list before
 * returning it.
 */
package com.evsatro.cloudikefiles.core.upload

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.util.addNotNull
import com.evsatro.cloudikelog.Logger
import kotlin.jvm.functions.Function0

internal object AppDirsLambda : Function0<List<String>> {
    override fun invoke(): List<String> {
        val dirs = mutableListOf<String>()

        // filterNotNull drops entries for storage volumes that are not currently available.
        dirs.addAll(
            FileManager.context.getExternalFilesDirs(null).filterNotNull().mapNotNull { it.parent }
        )
        dirs.addNotNull(FileManager.context.filesDir.parent)

        Logger.main().v("FsUpLdrInt", "App dirs are: $dirs")

        return dirs
    }
}
