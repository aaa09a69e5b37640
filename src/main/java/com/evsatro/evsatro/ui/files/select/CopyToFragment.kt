/*
 * Folder picker that copies into the folder being shown: confirm sends CopyItems with currentPath
 * and the selected items to FilesBlockingOperationHandler, then leaves without waiting for the
 * copy.
 */
package com.evsatro.evsatro.ui.files.select

import com.evsatro.evsatro.ui.files.operations.FilesBlockingOperationHandler
import app.fileops.FileAction
import com.telkomsigma.mobilecloudbisnis.R

class CopyToFragment : SelectBaseFragment() {

    /**
     * Without the renamed getter this property's JVM getter would share the signature
     * getTitleText() with the override below.
     */
    @get:JvmName("titleTextValue")
    private val titleText: String by lazy { getString(R.string.l_common_copyTo) }
    private val confirmBtnText: String by lazy { getString(R.string.a_files_paste) }

    override fun getConfirmButtonText(): String = confirmBtnText
    override fun getTitleText(): String = titleText

    override fun confirmSelection() {
        val destinationPath = currentPath
        val filesToStore = selectedFileItems.values.toList()
        FilesBlockingOperationHandler.handle(
            FileAction.CopyItems(
                destinationPath,
                filesToStore
            )
        )
        navigateBackSafely()
    }

}
