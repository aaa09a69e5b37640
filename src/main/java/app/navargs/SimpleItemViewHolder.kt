/*
 * Row holder for a contact list. A tap anywhere on the row passes the row's current adapter
 * position to the supplied callback, and bind writes the contact's two fields into its text views.
 */
package app.navargs

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.telkomsigma.mobilecloudbisnis.R

class SimpleItemViewHolder(
    view: View,
    onClick: (position: Int) -> Unit
) : RecyclerView.ViewHolder(view) {

    companion object {
        const val defaultType = 0
    }

    init {
        // The whole item view is the tap target. It is set once when the holder is created, and
        // the position is read at click time.
        view.setOnClickListener {
            onClick(adapterPosition)
        }
    }

    /** Shows the contact's name above its phone or e-mail. */
    fun bind(contact: ContactInfo) {
        itemView.findViewById<AppCompatTextView>(R.id.contact_name).text = contact.name
        itemView.findViewById<AppCompatTextView>(R.id.contact_phone_or_email).text = contact.phoneOrEmail
    }
}
