/*
 * Applies a permission picked in a radio group to one collaborator row. It closes the dialog and
 * stores a copy of the collaborator carrying the new permission at the given position. It then
 * hands the list to the adapter, redraws only that row and refreshes the fragment's confirm state.
 */
package app.navargs

import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import com.evsatro.evsatro.ui.photos.share.CollaboratorsFragment
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.telkomsigma.mobilecloudbisnis.R

class PermissionChangeListener(
    private val dialog: AlertDialog?,
    private val fragment: CollaboratorsFragment,
    private val position: Int,
    private val collaborator: SharedLinkItem.Collaborator
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        dialog?.dismiss()
        // Only the perm_viewer button means VIEW_ONLY; any other checked id grants editing.
        val permission = if (checkedId == R.id.perm_viewer) SharedLinkItem.Permission.VIEW_ONLY
        else SharedLinkItem.Permission.ALLOW_EDITING
        fragment.collaborators[position] = collaborator.copy(permission = permission)
        fragment.collaboratorsAdapter.collaborators = fragment.collaborators
        fragment.collaboratorsAdapter.notifyItemChanged(position)
        fragment.updateConfirmState()
    }
}
