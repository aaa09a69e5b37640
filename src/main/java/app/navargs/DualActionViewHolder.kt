/*
 * Row holder for one collaborator in a RecyclerView. It has two tap targets, remove and
 * permission, and each reports the row's position to a callback supplied by the adapter. bind
 * fills the contact text and the permission label.
 */
package app.navargs

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.telkomsigma.mobilecloudbisnis.R

class DualActionViewHolder(
    view: View,
    onRemoveClick: (collaboratorPosition: Int) -> Unit,
    onPermissionClick: (collaboratorPosition: Int) -> Unit
) : RecyclerView.ViewHolder(view) {

    companion object {
        const val defaultType = 0
    }

    /**
     * The listeners are attached once per holder and read adapterPosition only when tapped. A
     * recycled holder therefore reports the row it currently shows, not the row it was created
     * for.
     */
    init {
        view.findViewById<FrameLayout>(R.id.remove_layout).setOnClickListener {
            onRemoveClick(adapterPosition)
        }
        view.findViewById<ConstraintLayout>(R.id.permission_layout).setOnClickListener {
            onPermissionClick(adapterPosition)
        }
    }

    /** Shows the collaborator's phone or e-mail and the name of its permission. */
    fun bind(collaborator: SharedLinkItem.Collaborator) {
        itemView.findViewById<AppCompatTextView>(R.id.collaborator_name).text = collaborator.phoneOrEmail
        // Any permission other than VIEW_ONLY is shown with the allow-editing label.
        itemView.findViewById<AppCompatTextView>(R.id.collaborator_permission).setText(
            if (collaborator.permission == SharedLinkItem.Permission.VIEW_ONLY) R.string.l_common_viewOnly
            else R.string.l_common_allowEditing
        )
    }
}
