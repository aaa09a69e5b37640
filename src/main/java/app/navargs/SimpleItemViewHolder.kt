package app.navargs

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SimpleItemViewHolder(
    view: View,
    onClick: (position: Int) -> Unit
) : RecyclerView.ViewHolder(view) {

    companion object {
        const val defaultType = 0
    }

    init {
        view.setOnClickListener {
            // Position is read at click time and may be NO_POSITION.
            onClick(adapterPosition)
        }
    }
}
