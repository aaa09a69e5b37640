package com.evsatro.evsatro.ui.contacts.recover

import com.evsatro.evsatro.ui.Dialogs

// Confirming cancels the running restore and leaves the screen
class RecoverDialogListener(private val fragment: ContactsRecoverFragment) : Dialogs.DialogCallback {
    override fun onPositiveClick() {
        fragment.contactsVM.cancelRecover()
        fragment.navigateBackSafely()
    }

    /**
     * Dismissing leaves the restore running and the screen open.
     */
    override fun onDismissed() {
    }
}
