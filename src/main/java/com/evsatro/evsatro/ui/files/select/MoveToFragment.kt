/*
 * Folder picker that moves into the folder being shown: confirm sends MoveItems with currentPath
 * and the selected items to FilesBlockingOperationHandler, then leaves without waiting for the
 * move.
 */
package com.evsatro.evsatro.ui.files.select

import com.evsatro.evsatro.ui.files.operations.FilesBlockingOperationHandler
import app.fileops.FileAction
import com.telkomsigma.mobilecloudbisnis.R

class MoveToFragment : SelectBaseFragment() {

    /**
     * Renamed so this property's JVM getter does not clash with the getTitleText() override.
     */
    @get:JvmName("titleTextValue")
    private val titleText: String by lazy { getString(R.string.l_common_moveTo) }
    private val confirmBtnText: String by lazy { getString(R.string.a_common_move) }

    override fun getConfirmButtonText(): String = confirmBtnText
    override fun getTitleText(): String = titleText

    override fun confirmSelection() {
        val destinationPath = currentPath
        val filesToStore = selectedFileItems.values.toList()
        FilesBlockingOperationHandler.handle(
            FileAction.MoveItems(
                destinationPath,
                filesToStore
            )
        )
        navigateBackSafely()
    }

}
