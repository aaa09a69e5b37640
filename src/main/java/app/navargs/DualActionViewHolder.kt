package app.navargs

import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.telkomsigma.mobilecloudbisnis.R

class DualActionViewHolder(
    view: View,
    onRemoveClick: (collaboratorPosition: Int) -> Unit,
    onPermissionClick: (collaboratorPosition: Int) -> Unit
) : RecyclerView.ViewHolder(view) {

    companion object {
        const val defaultType = 0
    }

    init {
        view.findViewById<FrameLayout>(R.id.remove_layout).setOnClickListener {
            // adapterPosition is read at click time, so it follows moves, but it can be
            // NO_POSITION (-1) while the item is being removed.
            onRemoveClick(adapterPosition)
        }
        view.findViewById<ConstraintLayout>(R.id.permission_layout).setOnClickListener {
            // Same rule as the remove click: the callback may get -1.
            onPermissionClick(adapterPosition)
        }
    }
}
