/*
 * Lists search suggestions of a single type. Each row shows that type's icon and hands its item to
 * the caller's click callback. setItems replaces the whole list, optionally capped, and redraws
 * every row. The compact flag is read at bind time and decides row height and whether the divider
 * and arrow show. Changing compact by itself does not redraw rows.
 */
package search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.ui.photos.search.SuggestionType
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikephotos.core.data.dto.SuggestionItem
import com.telkomsigma.mobilecloudbisnis.R

class SuggestionAdapter(
    val type: SuggestionType,
    val onItemClick: (SuggestionItem) -> Unit
) : RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder>() {

    var items = emptyList<SuggestionItem>()
    var compact = true

    fun setItems(value: List<SuggestionItem>, withLimit: Boolean) {
        // With the limit, a list of five keeps its first three; a shorter list is kept whole.
        items = if (withLimit) value.take(3) else value
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        return SuggestionViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.suggestion_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        val data = items
        // Both values are read once, so one bind uses a single snapshot of list and mode.
        val isCompact = compact
        val item = data[position]
        // Only for albums: a blank name is shown as the untitled-album label.
        val text = if (type == SuggestionType.ALBUMS && item.name.isNullOrBlank()) {
            getString(R.string.l_common_untitledAlbum, null)
        } else {
            item.name
        }
        val itemView = holder.view
        itemView.findViewById<AppCompatTextView>(R.id.suggestion_text).text = text
        val icon = itemView.findViewById<AppCompatImageView>(R.id.suggestion_icon)
        // The icon depends on the order of SuggestionType's constants: ordinals 0, 1 and 2 get the
        // places, albums and dates icons, and any further constant throws.
        val iconResId = when (type.ordinal) {
            0 -> R.drawable.ic_search_places
            1 -> R.drawable.ic_search_albums
            2 -> R.drawable.ic_search_dates
            else -> throw NoWhenBranchMatchedException()
        }
        icon.setImageResource(iconResId)
        // The lambda captures this item, so a recycled holder gets a fresh listener on every bind.
        itemView.setOnClickListener { onItemClick(item) }
        // The divider is hidden in compact mode and after the last item
        itemView.findViewById<View>(R.id.suggestion_divider).setVisibleOrGone(!(isCompact || position == data.size - 1))
        itemView.findViewById<AppCompatImageView>(R.id.suggestion_arrow).setVisibleOrGone(!isCompact)
        // The height is converted from dp to pixels: 48 dp when compact, 56 dp otherwise.
        itemView.layoutParams.height = dpToPx(if (isCompact) 48 else 56)
    }

    class SuggestionViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
