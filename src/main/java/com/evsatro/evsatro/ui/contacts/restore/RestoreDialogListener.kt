/*
 * Handles the stop-restore confirmation dialog: confirming cancels the restore through the
 * fragment's view model and leaves the screen.
 */
package com.evsatro.evsatro.ui.contacts.restore

import com.evsatro.evsatro.ui.Dialogs

class RestoreDialogListener(val fragment: BackupsRestoreFragment) : Dialogs.DialogCallback {
    override fun onPositiveClick() {
        fragment.contactsVM.cancelRestore()
        fragment.navigateBackSafely()
    }

    override fun onDismissed() {}

}
