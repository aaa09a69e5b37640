/*
 * Dialog callback that, on confirmation, sends ClearAction to PhotosBlockingOperationHandler,
 * whose createRequest maps it to deleteFamily; dismissing does nothing.
 */
package com.evsatro.evsatro.ui.photos.family

import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import photos.action.PhotoAction

class FamilyDeleteListener : Dialogs.DialogCallback {
    override fun onPositiveClick() {
        PhotosBlockingOperationHandler.handle(PhotoAction.ClearAction)
    }

    override fun onDismissed() {}
}
