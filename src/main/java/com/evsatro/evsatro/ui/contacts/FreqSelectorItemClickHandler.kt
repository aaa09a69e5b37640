/*
 * When a frequency row is clicked, redraws the row at the adapter's shared selected position, then
 * passes the clicked position to onSelect.
 */
package com.evsatro.evsatro.ui.contacts

internal class FreqSelectorItemClickHandler(
    private val selectorAdapter: FreqSelectorAdapter
) : (Int) -> Unit {

    override fun invoke(position: Int) {
        selectorAdapter.notifyItemRangeChanged(FreqSelectorAdapter.selectedPosition, 1, null)
        selectorAdapter.onSelect?.invoke(position)
    }
}
