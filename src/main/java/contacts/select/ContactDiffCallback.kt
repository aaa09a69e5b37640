/*
 * Lets DiffUtil compare two contact snapshots. Rows are the same when their ids match and
 * unchanged when equals holds. Both lists are indexed directly, so they must not change while the
 * diff runs.
 */
package contacts.select

import androidx.recyclerview.widget.DiffUtil

import com.evsatro.cloudikecontacts.core.data.dto.ContactItem

class ContactDiffCallback(
    val oldList: List<ContactItem>,
    val newList: List<ContactItem>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition] == newList[newItemPosition]
}
