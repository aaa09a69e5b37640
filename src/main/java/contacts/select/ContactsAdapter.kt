/*
 * Lists contacts with checkboxes. The selection lives in selectedItems, keyed by contact id, so it
 * survives rebinding and recycling. Each bind reads the map to set the checkbox.
 * ContactItemClickListener changes the map and reports whether all items are selected.
 */
package contacts.select

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView

import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.telkomsigma.mobilecloudbisnis.R

import app.contacts.util.displayName

class ContactsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigning a new list does not notify RecyclerView by itself.
     */
    var items: List<ContactItem> = emptyList()

    class ContactViewHolder(val view: View, val onSelectionChanged: ((Boolean) -> Unit)?) :
        RecyclerView.ViewHolder(view)

    /**
     * Each holder captures this callback when it is created. Set it before the first layout,
     * because later changes only reach holders created afterwards.
     */
    var onSelectionChanged: ((Boolean) -> Unit)? = null

    val selectedItems = HashMap<String, ContactItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_contact_selectable, parent, false)

        return ContactViewHolder(itemView, onSelectionChanged)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as ContactViewHolder
        val item = items[position]
        val itemView = holder.view

        // The name falls back from the display name to the first phone value, and then to an empty
        // string.
        val name = item.displayName() ?: item.phones?.firstOrNull()?.value.orEmpty()
        itemView.findViewById<FontTextView>(R.id.contact_name).text = name

        val checkBox = itemView.findViewById<AppCompatCheckBox>(R.id.checkBox)
        // The checkbox is set on every bind because a recycled row keeps the previous contact's
        // checked state.
        checkBox.isChecked = selectedItems.containsKey(item.id)

        val contentView = itemView.findViewById<LinearLayoutCompat>(R.id.contentView)
        // A new listener is made per bind, capturing the current items list for the all-selected
        // count.
        contentView.setOnClickListener(ContactItemClickListener(holder, selectedItems, item, items))
    }
}
