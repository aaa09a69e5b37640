/*
 * Lists contact backups with a check box each. setItems replaces the whole list and redraws every
 * row. Each bind sets the box from selectedBooks, and a tap on the row toggles that book's id in
 * the map, updates the box and calls onSelectionChanged. setItems leaves selectedBooks alone, so
 * ids chosen before a replacement stay selected even if the new list lacks them.
 */
package app.contacts.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.telkomsigma.mobilecloudbisnis.R

/**
 * The contact backups to restore from, each with a check box; the checked ones are kept by id in
 * selectedBooks, and onSelectionChanged runs after every change.
 */
class BackupItemAdapter : RecyclerView.Adapter<BackupItemAdapter.BookViewHolder>() {

    class BookViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * The list handed to setItems is stored as the reference itself.
     */
    private var items: List<BookItem> = emptyList()

    /**
     * Keyed by book id, so two items with the same id share one entry.
     */
    val selectedBooks = HashMap<String, BookItem>()

    var onSelectionChanged: (() -> Unit)? = null

    /**
     * There is no diffing, so every row is rebound after a replacement.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setItems(books: List<BookItem>) {
        items = books
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BookViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_contact_selectable, parent, false)
    )

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val book = items[position]
        holder.view.findViewById<TextView>(R.id.contact_name).text = book.name
        val checkBox = holder.view.findViewById<AppCompatCheckBox>(R.id.checkBox)
        checkBox.isChecked = selectedBooks.containsKey(book.id)
        holder.view.findViewById<View>(R.id.contentView).setOnClickListener {
            // remove returns null only when the id was absent. One call then toggles: a selected
            // book is removed, and an unselected one is added.
            if (selectedBooks.remove(book.id) == null) selectedBooks[book.id] = book
            // The box is read back from the map rather than flipped, so it always matches the
            // selection.
            checkBox.isChecked = selectedBooks.containsKey(book.id)
            onSelectionChanged?.invoke()
        }
    }
}
