/*
 * Shows a breadcrumb path as a horizontal row of text labels, one RecyclerView item per Breadcrumb
 * in items. Each bind shortens long names and sets per-position padding so the row can start with
 * optional leading space and always ends flush. It then hands the label to interactionController
 * when one is set. items, hasLeadingPadding and interactionController are plain mutable properties
 * read at bind time, so a change reaches only rows bound afterwards unless the adapter is
 * notified.
 */
package ui.click

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.tool.getString as getString2
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.dpToPx
import com.telkomsigma.mobilecloudbisnis.R
import breadcrumbs.Breadcrumb

class FolderWidgetAdapter :
    RecyclerView.Adapter<FolderWidgetAdapter.FolderViewHolder>() {
    /**
     * Both spacings are computed once, when the companion is first used.
     */
    companion object {
        val smallSpacing = dpToPx(10)
        val largeSpacing = dpToPx(16)
    }

    var items: List<Breadcrumb> = emptyList()
    var hasLeadingPadding = false
    var interactionController: ItemInteractionController? = null

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        // Properties are read into locals once per bind, so all steps below see the same values.
        holder.apply {
            val items = items
            val hasPadding = hasLeadingPadding
            val controller = interactionController

            // Every Breadcrumb shown needs a non-null name, or the !! throws.
            val item = items[position].name!!


            // Long folder names are shortened to their head and tail
            label.text = if (item.length > 20) {
                // A 25-character name keeps indices 0 to 13 and the last three (22 to 24), which
                // fill the template's two format slots. Names of 20 characters or fewer are shown
                // whole.
                getString2(R.string.l_files_currentFolderWidgetTitle, null).format(
                    item.substring(0, 14),
                    item.substring(item.length - 3, item.length)
                )
            } else item

            // Left padding is large or zero on the first item, depending on hasLeadingPadding, and
            // small elsewhere, while right padding is zero only on the last item. With 3 items and
            // leading padding, item 0 gets large/small and item 2 gets small/0.
            label.setPadding(
                if (position == 0) if (hasPadding) largeSpacing else 0 else smallSpacing,
                0,
                if (position == items.size - 1) 0 else smallSpacing,
                0
            )

            // The controller receives the label, its position, the Breadcrumb and its path.
            controller?.bindItem(label, position, items[position], items[position].path)
        }
    }

    /**
     * The second parameter is ignored, and every row uses one layout whose root must be a TextView
     * or the cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): FolderViewHolder {
        return FolderViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.current_folder_widget_item, parent, false
            ) as TextView
        )
    }

    class FolderViewHolder(val label: TextView) : RecyclerView.ViewHolder(label)
}
