package contacts.select

import android.widget.CompoundButton

import com.evsatro.evsatro.ui.contacts.recover.ContactsSelectorFragment

class CheckedChangeListener(val target: Any, val type: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when(type) {
            // Select-all toggle of the contacts selector
            0 -> {
                val fragment = (target as ContactsSelectorFragment)
                val adapter = fragment.adapter
                if (isChecked) {
                    // Every listed contact is added under its id, so contacts that were already
                    // selected are overwritten rather than duplicated.
                    adapter.items.forEach { contact ->
                        adapter.selectedItems.put(contact.id!!, contact)
                    }
                    adapter.notifyDataSetChanged()
                } else {
                    // While selectAllChecked is set, unchecking keeps the current selection. The
                    // flag is cleared below in both branches.
                    if (!fragment.selectAllChecked) {
                        adapter.selectedItems.clear()
                        adapter.notifyDataSetChanged()
                    }
                }
                fragment.selectAllChecked = false
                fragment.updateRestoreButton()
            }

            // The shrinker also merged Material Chip's own listener in here as another kind; it
            // forwards to the chip's private listener field, which the real Chip keeps doing
            // itself, so that case is not repeated. Nothing creates this class with another kind.
        }
    }
}
