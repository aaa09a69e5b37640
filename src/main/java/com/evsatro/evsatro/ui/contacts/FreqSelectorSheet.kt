/*
 * Bottom sheet that lists every backup frequency, marks the one the planned backup processor
 * currently holds, and applies the tapped one through ContactsVM before closing. The list index
 * doubles as the enum ordinal: labels come from values() in declaration order, the preselection is
 * the current frequency's ordinal, and a tap maps the index back through values().
 */
package com.evsatro.evsatro.ui.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.contacts.util.frequencyLabel
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor.BackupFrequency
import com.telkomsigma.mobilecloudbisnis.R

class FreqSelectorSheet: BaseBottomSheetDialogFragment() {

    var viewModel: ContactsVM? = null

    val viewCache = mutableMapOf<Int, View>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.sheet_backup_freq, container, false)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.freq_recycler_view)

        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Index 0 here is values()[0], so row order must stay tied to declaration order for the
        // mapping back to hold.
        val items = BackupFrequency.values().map {
            it.frequencyLabel(requireActivity())
        }

        val adapter = FreqSelectorAdapter(
            items,
            ContactManager.plannedBackupProcessor.getBackupFrequency().ordinal
        ) {
            // The view model is looked up on the first tap, and only when the primary fragment is
            // a ContactsRootFragment. Otherwise it stays null, the frequency is not set, and the
            // sheet still dismisses.
            if(viewModel == null) {
                (getCurrentPrimaryFragment(requireActivity().supportFragmentManager)
                        as? ContactsRootFragment)?.let {
                    viewModel = ViewModelProvider(it).get(ContactsVM::class.java)
                }
            }
            viewModel?.setFrequency(BackupFrequency.values()[it])
            dismiss()
        }
        rootView.findViewById<RecyclerView>(R.id.freq_recycler_view).adapter = adapter

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Nothing shown here fills viewCache, and clearing it when the view is destroyed keeps no
        // views from the old hierarchy.
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache.clear()
    }
}
