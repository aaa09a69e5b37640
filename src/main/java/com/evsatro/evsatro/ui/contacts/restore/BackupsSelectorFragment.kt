/*
 * Lists contact backups, lets the user pick some and starts restoring them. Each onStart reloads
 * the backups. The list observer and the error observer then drive setState, which toggles the
 * list's visibility and wires the restore button. Adapter selection changes update the button's
 * enabled state and count. Pressing restore asks for contacts permission; once granted, it
 * navigates to the restore screen and passes the selected books to ContactsVM.restoreBooks.
 */
package com.evsatro.evsatro.ui.contacts.restore

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.contacts.ui.BackupItemAdapter
import app.contacts.ui.BookItemDateComparator
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.ui.contacts.ContactsBaseFragment
import com.evsatro.evsatro.ui.contacts.ContactsVM
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import java.net.UnknownHostException

class BackupsSelectorFragment : ContactsBaseFragment() {

    private val contactsVmLazy: ContactsVM by lazy {
        ViewModelProvider(getFindNavFragment()).get(ContactsVM::class.java)
    }
    private val contactsVM: ContactsVM
        get() = contactsVmLazy

    /**
     * selectedBooks is a map whose values become the list handed to restoreBooks.
     */
    val adapter = BackupItemAdapter()
    /**
     * Starts at LOADING. onStart reapplies it to the recreated view.
     */
    private var state = State.LOADING

    override val toolbarLayoutRes: Int get() = R.layout.toolbar_title_back

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle?.text = getString(R.string.a_contacts_restoreBackup)
        val btnBack = toolbar.findViewById<View>(R.id.toolbar_back)
        btnBack?.setOnClickListener { navigateBackSafely() }
    }

    override fun onViewReady(view: View, bundle: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.contacts_rv).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.contacts_rv).adapter = adapter
        adapter.onSelectionChanged = {
            updateRestoreButton()
        }
        contactsVM.backupsLiveData.observe(viewLifecycleOwner) { restores ->
            val isEmpty = restores.isEmpty()
            // An empty result leaves the adapter's previous items untouched and only switches to
            // EMPTY.
            if (!isEmpty) adapter.setItems(restores.sortedWith(BookItemDateComparator()))
            setState(if (isEmpty) State.EMPTY else State.NOT_EMPTY)
        }
        contactsVM.backupsErrorEvents.observe(viewLifecycleOwner) {
            // Errors are ignored while a list is already shown. The event is marked consumed
            // either way.
            if (state != State.NOT_EMPTY) {
                setState(State.ERROR)
                // Only an UnknownHostException, either direct or as the cause, schedules a reload.
                // Any other error leaves the screen in ERROR.
                val error = it.peekContent()
                // Reload once the network comes back
                if (error is UnknownHostException || error?.cause is UnknownHostException)
                    onNetworkAvailable {
                        setState(State.LOADING)
                        contactsVM.loadBackups()
                    }
            }
            it.consumed = true
        }
        updateRestoreButton()
        // Posting None resets the restore state each time this view is created.
        contactsVM.restoreState.postValue(RestoreProcessor.RestoreState.None)
    }

    override fun onStart() {
        super.onStart()
        // Backups are reloaded on every start, not only the first one.
        contactsVM.loadBackups()
        setState(state)
    }

    fun setState(state: State) {
        // View updates are posted to the main thread. this.state is set immediately, so it can
        // change before the views reflect it.
        CommonUtils.runOnMainThread {
            view?.findViewById<RecyclerView>(R.id.contacts_rv)?.visibility =
                if (state == State.NOT_EMPTY) View.VISIBLE else View.GONE
            // The restore click listener is reattached on every state change.
            view?.findViewById<AppCompatButton>(R.id.restore_btn)?.setOnClickListener {
                showAllowRestoreDialog(this)
            }
        }
        this.state = state
    }

    fun updateRestoreButton() {
        // With 3 books selected, the button is enabled and its text is formatted with 3. With none
        // selected, it is disabled.
        view?.findViewById<AppCompatButton>(R.id.restore_btn)?.isEnabled =
            adapter.selectedBooks.isNotEmpty()
        view?.findViewById<AppCompatButton>(R.id.restore_btn)?.text =
            getString(R.string.a_contacts_restoreSelectedDeletedContacts, adapter.selectedBooks.size)
    }

    override val stubLayoutRes: Int get() = R.layout.fragment_contacts_restore

    companion object {
        fun showAllowRestoreDialog(fragment: BackupsSelectorFragment) {
            // The block runs only after the contacts permission is granted, shown with the given
            // rationale text.
            fragment.requestContactsPermission(
                fragment.getString(R.string.a_notification_allowRestoreContacts)
            ) {
                // Navigation happens first and restoreBooks follows, using the selected books
                // captured at that moment.
                fragment.findNavController().navigate(R.id.action_backups_restore, null, null)
                val vm = fragment.contactsVM
                val books = fragment.adapter.selectedBooks.values.toList()
                vm.restoreBooks(books)
            }
        }
    }


}
