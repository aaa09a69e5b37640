package com.evsatro.evsatro.ui.contacts.recover

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ClickHandler
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.ui.contacts.ContactsBaseFragment
import com.evsatro.evsatro.ui.contacts.ContactsVM
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor
import com.google.android.material.appbar.MaterialToolbar
import contacts.select.CheckedChangeListener
import contacts.select.ContactDiffCallback
import contacts.select.ContactNameComparator
import contacts.select.ContactsAdapter
import task.TaskRunnable
import java.net.UnknownHostException
import com.telkomsigma.mobilecloudbisnis.R

/**
 * Lists deleted contacts for selection and starts restoring the chosen ones.
 */
class ContactsSelectorFragment : ContactsBaseFragment() {

    companion object {
        private const val NO_ID = 0
    }

    override val toolbarLayoutRes = R.layout.toolbar_title_back_checkbox

    override val stubLayoutRes = R.layout.fragment_contacts_recover

    val contactsVM by lazy {
        ViewModelProvider(getFindNavFragment())[ContactsVM::class.java]
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    val adapter = ContactsAdapter()
    var selectAllCheckBox: AppCompatCheckBox? = null
    var selectAllChecked = false

    // Asks for the contacts permission, then opens the recover screen and restores the selected contacts
    fun onRestoreRequested() {
        requestContactsPermission(getString(R.string.a_notification_allowRecoverContacts)) {
            findNavController().navigate(R.id.action_contacts_recover, null)

            // The selection is copied into a new list. The recover screen is opened first and sees
            // this restore through the shared ContactsVM.
            contactsVM
                .recoverDeletedContacts(
                    adapter.selectedItems.values.toList()
                )
        }
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.apply {
            text = getString(R.string.a_contacts_deletedContacts)
        }

        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener(ClickHandler(this, 7))

        selectAllCheckBox = toolbar.findViewById(R.id.toolbar_checkbox)
        selectAllCheckBox?.setOnCheckedChangeListener(CheckedChangeListener(this, 0))
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.contacts_rv).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.contacts_rv).adapter = adapter
        adapter.onSelectionChanged = ::onSelectionChanged

        contactsVM
            .deletedContactsLiveData
            .observe(viewLifecycleOwner) { collection ->
                if (collection.isNotEmpty()) {
                    // Sorted before diffing so the diff compares lists kept in the same name
                    // order.
                    val list = collection.sortedWith(ContactNameComparator())
                    val diffResult = DiffUtil.calculateDiff(
                        ContactDiffCallback(
                            adapter.items,
                            list
                        )
                    )
                    adapter.items = list
                    diffResult.dispatchUpdatesTo(adapter)
                    adapter.notifyDataSetChanged()
                    State.NOT_EMPTY
                } else {
                    State.EMPTY
                }.let { state ->
                    setState(state)
                }
            }

        contactsVM
            .deletedContactsErrorEvents
            .observe(viewLifecycleOwner) { errorState ->
                if (state != State.NOT_EMPTY) {
                    setState(State.ERROR)
                    val throwable = errorState.content as Throwable?
                    if (errorState.content is UnknownHostException || throwable?.cause is UnknownHostException) {
                        // Reload once the network is back
                        onNetworkAvailable {
                            setState(State.LOADING)
                            contactsVM.loadDeletedContacts()
                        }
                    }
                }
                errorState.consumed = true
            }

        updateRestoreButton()
        // Clears any earlier restore result. LiveData hands its current value to new observers, so
        // otherwise the recover screen would start from an old Succeeded or Failed.
        contactsVM.recoverState.setValue(RecoverProcessor.RecoverState.None)
    }

    override fun onStart() {
        super.onStart()
        // Reloaded on every start; the current state is reapplied so the view matches it again.
        contactsVM.loadDeletedContacts()
        setState(state)
    }


    // Selection listener
    private fun onSelectionChanged(select: Boolean) {
        selectAllChecked = true
        selectAllCheckBox?.isChecked = select
        updateRestoreButton()
    }

    private var state = State.LOADING

    private fun setState(state: State) {
        // The view update is posted to the main thread, but the field changes at once. Checks such
        // as the error observer therefore see the new state before the screen does.
        CommonUtils.runOnMainThread(TaskRunnable(this, 4, state))
        this.state = state
    }

    fun updateRestoreButton() {
        // Restore stays disabled until at least one contact is selected; the label carries the
        // count.
        view?.findViewById<AppCompatButton>(R.id.restore_btn)?.isEnabled = adapter.selectedItems.isNotEmpty()
        view?.findViewById<AppCompatButton>(R.id.restore_btn)?.text =
            getString(R.string.a_contacts_restoreSelectedDeletedContacts, adapter.selectedItems.size)
    }
}
