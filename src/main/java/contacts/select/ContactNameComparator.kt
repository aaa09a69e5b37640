/*
 * Sorts contacts by display name, with null names counting as empty and sorting first.
 */
package contacts.select

import com.evsatro.cloudikecontacts.core.data.dto.ContactItem

import app.contacts.util.displayName

class ContactNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as ContactItem).displayName() ?: "", (b as ContactItem).displayName() ?: "")
}
