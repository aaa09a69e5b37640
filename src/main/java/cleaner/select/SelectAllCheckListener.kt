/*
 * Handles the select-all checkbox by rewriting the stored analysis result for the current cleaner
 * type, then pushing the fragment's trash items into the adapter and refreshing the counts.
 */
package cleaner.select

import android.widget.CompoundButton
import com.evsatro.evsatro.ui.cleaner.CleanerHelper
import com.evsatro.evsatro.ui.cleaner.select.CleanerSelectFragment

class SelectAllCheckListener(val fragment: CleanerSelectFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val analyzedItems = fragment.analyzedItems
        // The new state is derived from the counts, not from isChecked. Equal sizes mean
        // everything is selected, so the branch below clears the selection.
        val isAllSelected = (analyzedItems != null && fragment.getTrashItems()!!.size == analyzedItems.size)
        // Selects every analyzed item, or clears the selection when all are already selected
        if (!isAllSelected) {
            // A copy of the analyzed items is stored, or an empty list if there are none.
            CleanerHelper.analysisResults[fragment.navArgs.cleanerType] = fragment.analyzedItems?.toMutableList() ?: mutableListOf()
        } else {
            CleanerHelper.analysisResults[fragment.navArgs.cleanerType] = mutableListOf()
        }
        val items = fragment.getTrashItems()!!
        // The adapter takes whatever list getTrashItems returns, and notifyDataSetChanged rebinds
        // every row against it.
        fragment.adapter.selectedItems = items
        fragment.adapter.notifyDataSetChanged()
        fragment.updateSelectedCount()
    }
}
