/*
 * Sends the clicked contact's phoneOrEmail to the adapter's contact callback; contacts must be
 * non-null here.
 */
package com.evsatro.evsatro.ui.photos.share

internal class ContactsSearchClick(val adapter: ContactsSearchAdapter) : (Int) -> Unit {
    override fun invoke(position: Int) {
        adapter.onContactClick?.invoke(adapter.contacts!![position].phoneOrEmail)
    }
}
