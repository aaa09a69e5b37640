package app.contacts.ui

import com.evsatro.cloudikecontacts.core.data.dto.BookItem

/**
 * Newest backup first; a backup without a date comes last.
 */
class BookItemDateComparator : Comparator<BookItem> {
    override fun compare(a: BookItem, b: BookItem): Int =
        compareValues(b.createdAt ?: Long.MIN_VALUE, a.createdAt ?: Long.MIN_VALUE)
}
