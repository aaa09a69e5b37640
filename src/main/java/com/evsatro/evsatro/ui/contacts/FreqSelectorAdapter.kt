/*
 * Shows a list of strings as selectable rows, draws a check mark on the row whose index matches
 * the shared selectedPosition, and passes a tapped row's index to onSelect. Tapping does not move
 * the check mark, so any new choice is left to the caller.
 */
package com.evsatro.evsatro.ui.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.telkomsigma.mobilecloudbisnis.R

class FreqSelectorAdapter(
    val items: List<String>,
    selected: Int,
    val onSelect: (Int) -> Unit)
    : RecyclerView.Adapter<FreqSelectorAdapter.SelectorViewHolder>() {

    /**
     * This lives in the companion, so every instance of the adapter reads and writes one value,
     * and building a new adapter overwrites it.
     */
    companion object {
        var selectedPosition: Int = -1
    }

    init {
        selectedPosition = selected
    }

    val onItemClicked: (Int) -> Unit = { position ->
        onSelect(position)
    }

    class SelectorViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: SelectorViewHolder, position: Int) {
        val item = items[position]
        holder.view.run {
            // With selected 2, only the third row shows the check mark, and -1 shows none.
            findViewById<AppCompatImageView>(R.id.check_mark).setVisibleOrGone(
                selectedPosition >= 0 && selectedPosition == position
            )
            findViewById<AppCompatTextView>(R.id.text_view).text = item
            // The listener captures the position at bind time, and rebinding the holder replaces
            // it.
            setOnClickListener { onItemClicked(position) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectorViewHolder {
        return SelectorViewHolder(LayoutInflater.from(parent.context).inflate(
            R.layout.sheet_selector_item,
            parent,
            false)
        )
    }
}
