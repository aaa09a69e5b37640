/*
 * Lists app directories: the parent directory of each external files directory, followed by the
 * parent of the internal files directory. Null entries are skipped, and the list is logged before
 * it is returned.
 */
package com.evsatro.cloudikefiles.core.download

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.util.addNotNull
import com.evsatro.cloudikelog.Logger

internal object InternalDownloaderAppDirs : () -> List<String> {
    override fun invoke(): List<String> {
        val appDirsList = ArrayList<String>()

        // getExternalFilesDirs returns null elements for storage that is unavailable; mapNotNull
        // drops these.
        val dirs = FileManager.context.getExternalFilesDirs(null).mapNotNull { it?.parent }
        appDirsList.addAll(dirs)

        appDirsList.addNotNull(FileManager.context.filesDir.parent)

        Logger.main().v("FsDnLdrInt", "App dirs are: $appDirsList")
        return appDirsList
    }
}
