/*
 * Toggles one item's membership in the shared selection list, sets the row checkbox to match, then
 * notifies the holder's callback.
 */
package cleaner.select

import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import com.evsatro.cloudikecleaner.data.dto.TrashItem
import com.telkomsigma.mobilecloudbisnis.R

class ItemClickListener(
    val holder: CleanerSelectAdapter.ItemViewHolder,
    val selectedItems: MutableList<TrashItem>,
    val item: TrashItem
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val checkBox = holder.view.findViewById<AppCompatCheckBox>(R.id.check_box)
        // The click result follows list membership, not the checkbox's current state, so a second
        // click removes what the first one added.
        val isSelected = if (selectedItems.contains(item)) {
            selectedItems.remove(item)
            false
        } else {
            selectedItems.add(item)
            true
        }
        checkBox.isChecked = isSelected

        holder.onItemClick?.invoke()
    }
}
