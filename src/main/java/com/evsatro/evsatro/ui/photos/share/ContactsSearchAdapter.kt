/*
 * Shows contact search results from the nullable contacts list, binding each row into a
 * SimpleItemViewHolder. A row click reports its position, which is mapped back to that contact,
 * and only its phoneOrEmail string is passed to onContactClick.
 */
package com.evsatro.evsatro.ui.photos.share

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telkomsigma.mobilecloudbisnis.R
import app.navargs.ContactInfo
import app.navargs.SimpleItemViewHolder

class ContactsSearchAdapter(val onContactClick: (phoneOrEmail: String) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null means zero rows. Reassigning it does not notify the adapter.
     */
    var contacts: List<ContactInfo>? = null

    override fun getItemCount(): Int {
        val list = contacts
        return list?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflate = LayoutInflater.from(parent.context).inflate(R.layout.contacts_list_item, null)
        return SimpleItemViewHolder(inflate) { pos -> onContactClick.invoke(contacts!![pos].phoneOrEmail) }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SimpleItemViewHolder).bind(contacts!![position])
    }
}
