/*
 * Toggles one contact in the adapter's shared selection map, which is keyed by contact id. It then
 * syncs the row's checkbox and reports whether every listed contact is now selected.
 */
package contacts.select

import android.view.View

import androidx.appcompat.widget.AppCompatCheckBox

import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.telkomsigma.mobilecloudbisnis.R

class ContactItemClickListener(
    val holder: ContactsAdapter.ContactViewHolder,
    val selectedItems: HashMap<String, ContactItem>,
    val item: ContactItem,
    val items: List<ContactItem>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val checkBox = holder.view.findViewById<AppCompatCheckBox>(R.id.checkBox)

        val oldState = selectedItems.containsKey(item.id)
        if (oldState) {
            selectedItems.remove(item.id)
        } else {
            // A contact with a null id throws here when it is added.
            selectedItems.put(item.id!!, item)
        }

        // The checkbox state is read back from the map instead of negating oldState, so the box
        // always matches the map.
        val newState = selectedItems.containsKey(item.id)
        checkBox.isChecked = newState
        // The all-selected check compares counts. For example, 3 selected out of 3 items gives
        // true. This holds only while the map contains keys from items alone.
        holder.onSelectionChanged?.invoke(selectedItems.size == items.size)
    }
}
