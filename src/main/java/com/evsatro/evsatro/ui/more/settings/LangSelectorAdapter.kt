/*
 * Shows a list of language codes as rows, each with a display name and a check mark on the row
 * whose index equals the shared selectedPosition. The constructor writes its position argument
 * into that shared value. A tap on a row first refreshes the row at selectedPosition and then
 * passes the tapped index to the optional callback. The adapter does not change selectedPosition
 * itself.
 */
package com.evsatro.evsatro.ui.more.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.tool.getLanguageName
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.telkomsigma.mobilecloudbisnis.R

class LangSelectorAdapter(
    private val items: List<String>,
    position: Int,
    private val clickListener: ((Int) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Because selectedPosition lives in the companion, every instance reads the same value, and
     * the most recently constructed adapter sets it.
     */
    companion object {
        // Position of the checked language, -1 when none is checked
        @JvmField
        var selectedPosition = -1
    }

    init {
        // For example, a caller passing indexOf of a missing item gives -1, so no row shows a
        // mark.
        selectedPosition = position
    }

    /**
     * Refreshes only the one row at selectedPosition (range length 1) before the callback runs.
     */
    private val itemClickHandler: (Int) -> Unit = {
        notifyItemRangeChanged(selectedPosition, 1)
        clickListener?.invoke(it)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(holder as ItemViewHolder) {
            val item = items[position]
            val listener = itemClickHandler
            view.apply {
                val markView = findViewById<AppCompatImageView>(R.id.check_mark)
                // The >= 0 test keeps -1 from matching any row.
                markView.setVisibleOrGone(selectedPosition >= 0 && selectedPosition == position)
                findViewById<AppCompatTextView>(R.id.text_view).text = getLanguageName(item)
                // The lambda captures the position from bind time, so the callback gets that
                // adapter index.
                setOnClickListener { listener(position) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.sheet_selector_item, parent, false)
        )
    }

    class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
