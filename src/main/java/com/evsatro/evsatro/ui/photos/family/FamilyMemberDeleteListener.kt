/*
 * Dialog callback bound to one family member: confirming sends FamilyMemberAction with that member
 * to PhotosBlockingOperationHandler, which calls deleteFamilyMembers with a one-element list;
 * dismissing does nothing.
 */
package com.evsatro.evsatro.ui.photos.family

import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem
import photos.action.PhotoAction

class FamilyMemberDeleteListener(val member: FamilyMemberItem) : Dialogs.DialogCallback {
    override fun onPositiveClick() {
        PhotosBlockingOperationHandler.handle(
            PhotoAction.FamilyMemberAction(member)
        )
    }

    override fun onDismissed() {}
}
