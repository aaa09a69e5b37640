/*
 * Turns item taps from ItemClickSupport into either a plain click callback or multi-selection. A
 * long tap enters MULTIPLE_CHOICE mode and selects that item, later taps toggle ids in
 * selectedIds, and the adapter is refreshed so bound views can query the selection and per-id
 * SelectionState. Changing the mode always clears the selection. When exitOnEmpty is set and a
 * listener exists, deselecting the last id also leaves the mode.
 */
package com.evsatro.evsatro.ui.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.shared.ItemClickSupport

class ItemInteractionController(
    private val listener: SelectionListener?,
    private val adapter: RecyclerView.Adapter<*>,
    private val cacheSelectionData: Boolean = false,
    private val notifyItemChanged: Boolean = true,
    var exitOnEmpty: Boolean = true
) : ItemClickSupport() {

    enum class Mode {
        NONE,
        MULTIPLE_CHOICE
    }

    var mode: Mode = Mode.NONE
    /**
     * Keyed by id and created on first use, this map gets default SelectionState entries only when
     * cacheSelectionData is true, and otherwise only through setAnimData.
     */
    private val selectionAnimData by lazy { hashMapOf<Any, SelectionState?>() }

    /**
     * Holds item ids, not items or positions.
     */
    val selectedIds = mutableSetOf<Any>()
    var selectionEnabled: Boolean = true
    /** While false, taps and long taps on the items are ignored. */
    var enabledItems: Boolean = true

    override fun onItemClick(view: View?, position: Int, item: Any?, id: Any?) {
        if (!enabledItems) return
        if (!isMultipleChoice()) {
            listener?.onItemClick(view, position, item, id)
        } else {
            toggleItem(item, position, id)
        }
    }

    override fun onItemLongClick(position: Int, item: Any?, id: Any?): Boolean {
        if (!enabledItems) return false
        // A long tap only starts selection; in multiple-choice mode, or with selection disabled,
        // it returns false and leaves the event unconsumed.
        if (!isMultipleChoice() && selectionEnabled) {
            setMultipleChoiceMode(true)
            toggleItem(item, position, id)
            return true
        }
        return false
    }

    fun getAnimData(id: Any) = selectionAnimData[id]

    fun isMultipleChoice() = mode == Mode.MULTIPLE_CHOICE

    fun getSelectedCount() = selectedIds.size

    fun isSelected(item: Any?) = item in selectedIds

    fun setAnimData(id: Any, data: SelectionState?) {
        selectionAnimData[id] = data
    }

    fun setIdsSelected(ids: List<Any>, selected: Boolean) {
        ids.forEach { id ->
            if (selected) selectedIds.add(id)
            else selectedIds.remove(id)
            if (cacheSelectionData && id !in selectionAnimData) {
                selectionAnimData[id] = SelectionState()
            }
        }
        // The adapter refresh and the exit-on-empty check run only when a listener is set.
        listener?.also {
            adapter.notifyDataSetChanged()
            if (selectedIds.size == 0 && exitOnEmpty) {
                setMultipleChoiceMode(false)
            }
        }
    }

    fun setMultipleChoiceMode(enabled: Boolean) {
        // Both entering and leaving the mode start from an empty selection.
        selectedIds.clear()
        if (cacheSelectionData) {
            selectionAnimData.clear()
        }
        mode = if (enabled) Mode.MULTIPLE_CHOICE
        else Mode.NONE
        listener?.apply {
            onMultipleChoiceModeChanged(enabled)
        }
        adapter.notifyDataSetChanged()
    }

    fun toggleItem(item: Any?, position: Int, id: Any?): Boolean {
        // An item without an id cannot be selected, so this returns false and changes nothing.
        if (id == null) return false
        val checked = !selectedIds.contains(id)
        if (checked) selectedIds.add(id)
        else selectedIds.remove(id)
        if (cacheSelectionData && id !in selectionAnimData) {
            selectionAnimData[id] = SelectionState()
        }
        listener?.also {
            // notifyItemChanged redraws only the tapped row; otherwise the whole list rebinds.
            if (notifyItemChanged) {
                adapter.notifyItemChanged(position)
            } else {
                adapter.notifyDataSetChanged()
            }
            it.onSelectionChanged(checked, position, item, id)
            // For example, toggling off the only selected id leaves a size of 0, so with
            // exitOnEmpty the mode resets to NONE and onMultipleChoiceModeChanged(false) follows
            // onSelectionChanged.
            if (selectedIds.size == 0 && exitOnEmpty) {
                setMultipleChoiceMode(false)
            }
        }
        return checked
    }

    interface SelectionListener {
        fun onSelectionChanged(selected: Boolean, position: Int, item: Any?, id: Any?)
        fun onItemClick(view: View?, position: Int, item: Any?, id: Any?)
        fun onMultipleChoiceModeChanged(enabled: Boolean)
    }

    /**
     * Entries this class creates always use the defaults, neither selected nor highlighted.
     */
    data class SelectionState(
        val selected: Boolean = false,
        val highlighted: Boolean = false
    )
}
