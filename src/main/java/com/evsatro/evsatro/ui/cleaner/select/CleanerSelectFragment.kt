/*
 * Lists the analyzed trash items for the cleaner type given in the navigation arguments and lets
 * the user change which ones are selected. The adapter gets its items from the cleaner's current
 * Analyzed state and its selection from CleanerHelper.analysisResults, both looked up by
 * navArgs.cleanerType. The adapter's selection callback and the first setup both call
 * updateSelectedCount, which writes the count of that stored list into the toolbar title.
 */
package com.evsatro.evsatro.ui.cleaner.select

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cleaner.select.CleanerSelectAdapter
import cleaner.select.CleanerSelectFragmentArgs
import cleaner.select.SelectAllCheckListener
import com.evsatro.evsatro.ui.cleaner.CleanerBaseFragment
import com.evsatro.evsatro.ui.cleaner.CleanerClickListener
import com.evsatro.evsatro.ui.cleaner.CleanerHelper
import com.evsatro.evsatro.ui.cleaner.FragmentClickListener
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.data.dto.TrashItem
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R

class CleanerSelectFragment : CleanerBaseFragment() {

    override val stubLayoutRes: Int get() {
        return R.layout.fragment_cleaner_select
    }

    override val toolbarLayoutRes: Int get() {
        return R.layout.toolbar_title_back_checkbox
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * cleanerType is the key into both CleanerHelper.cleaners and CleanerHelper.analysisResults,
     * so both maps must hold an entry for it before this screen opens.
     */
    val navArgs by navArgs<CleanerSelectFragmentArgs>()
    val adapter = CleanerSelectAdapter()

    private var toolbarTitle: TextView? = null

    /**
     * Keeps the title view so updateSelectedCount can write into it later, and connects the back
     * button and the select-all checkbox to their handlers.
     */
    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title)
        toolbar.findViewById<View>(R.id.toolbar_back)
            ?.setOnClickListener(CleanerClickListener(this, 2))
        val selectAll = toolbar.findViewById<AppCompatCheckBox>(R.id.toolbar_checkbox)
        selectAll?.setOnCheckedChangeListener(SelectAllCheckListener(this))
    }

    /**
     * Computed once, on first access, from the cleaner's current state value, so later state
     * changes do not reach this list. Only an Analyzed state gives items, and any other state
     * gives null. The !! throws if no cleaner is registered for the type.
     */
    val analyzedItems by lazy {
        val cleaner = CleanerHelper.cleaners[navArgs.cleanerType]
        return@lazy cleaner!!.stateFlow.value.let { state ->
            when (state) {
                is CleanerState.Analyzed<*> -> state.items
                else -> null
            }
        }

    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.items_rv).layoutManager = LinearLayoutManager(
            requireContext()
        )
        requireView().findViewById<RecyclerView>(R.id.items_rv).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.items_rv).isNestedScrollingEnabled = false
        adapter.onSelectionChanged =
            {
                updateSelectedCount()
            }
        // The !! throws when analysisResults has no list for this cleaner type, so the analysis
        // result must be stored before this view is built.
        adapter.selectedItems = getTrashItems()!!
        analyzedItems?.let {
            adapter.items = it
            // The whole item list is replaced, so a full rebind is used rather than item-level
            // notifications.
            adapter.notifyDataSetChanged()
        }
        requireView().findViewById<AppCompatButton>(R.id.ok_btn).setOnClickListener(
            FragmentClickListener(
                2, this
            )
        )
        // Sets the title once at startup, because onSelectionChanged only fires on later changes.
        updateSelectedCount()

    }

    /**
     * Returns null when no analysis result is stored for this cleaner type.
     */
    fun getTrashItems(): MutableList<TrashItem>?  =
        CleanerHelper.analysisResults[navArgs.cleanerType]


    /**
     * Does nothing until onToolbarReady has found the title view.
     */
    fun updateSelectedCount() {
        toolbarTitle?.let {
            // The size is passed twice, once to choose the plural form and once as the format
            // argument, so 3 selected items give the quantity-3 string with 3 filled in.
            it.text = resources.getQuantityString(
                R.plurals.l_common_selected,
                getTrashItems()!!.size,
                getTrashItems()!!.size
            )
        }
    }
}
