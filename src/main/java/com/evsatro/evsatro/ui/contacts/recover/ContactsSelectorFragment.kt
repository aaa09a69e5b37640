/*
 * Lists deleted contacts from the shared ContactsVM, lets the user pick some, and hands the picks
 * to a restore. onStart asks the view model to load each time the fragment starts. onViewReady
 * observes the resulting list and the error events, and both feed setState, which toggles the
 * loading, list, empty and error views and rewires the restore button. Selection changes from
 * ContactsAdapter flow back through onSelectionChanged to the select-all checkbox and the button's
 * count. Restoring first requires the contacts permission, then navigates to the recover screen
 * and passes a snapshot of the selected items to recoverDeletedContacts.
 */
package com.evsatro.evsatro.ui.contacts.recover

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ClickHandler
import app.callbacks.ClickHandler2
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.ui.contacts.ContactsBaseFragment
import com.evsatro.evsatro.ui.contacts.ContactsVM
import com.evsatro.evsatro.ui.cleaner.FragmentClickListener
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor
import com.google.android.material.appbar.MaterialToolbar
import contacts.select.CheckedChangeListener
import contacts.select.ContactDiffCallback
import contacts.select.ContactNameComparator
import contacts.select.ContactsAdapter
import java.net.UnknownHostException
import com.telkomsigma.mobilecloudbisnis.R

class ContactsSelectorFragment : ContactsBaseFragment() {

    companion object {
        private const val NO_ID = 0
    }

    override val toolbarLayoutRes = R.layout.toolbar_title_back_checkbox

    override val stubLayoutRes = R.layout.fragment_contacts_recover

    /**
     * Scoped to getFindNavFragment() so that ContactsRecoverFragment, which gets the view model
     * from the same scope, observes the restore started here.
     */
    val contactsVM by lazy {
        ViewModelProvider(getFindNavFragment())[ContactsVM::class.java]
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * adapter.selectedItems drives the button's enabled flag, its count, and the contacts that get
     * restored.
     */
    val adapter = ContactsAdapter()
    var selectAllCheckBox: AppCompatCheckBox? = null
    var selectAllChecked = false

    // Asks for the contacts permission, then opens the recover screen and restores the selected contacts
    fun onRestoreRequested() {
        requestContactsPermission(getString(R.string.a_notification_allowRecoverContacts)) {
            findNavController().navigate(R.id.action_contacts_recover, null)

            // toList copies the selected values at this moment, so later selection changes do not
            // alter the list handed to the restore.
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
                    // The list is sorted first so the diff compares lists in display order. The
                    // diff must be calculated against adapter.items before they are replaced.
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
                    // The if-expression yields a State that is passed to setState. An empty
                    // collection gives EMPTY and leaves adapter.items as they were.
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
                    // An UnknownHostException, either as the content or as its cause, registers a
                    // reload for when the network returns. Other errors stay on the error view.
                    val throwable = errorState.content as Throwable?
                    if (errorState.content is UnknownHostException || throwable?.cause is UnknownHostException) {
                        // Reload once the network is back
                        onNetworkAvailable {
                            setState(State.LOADING)
                            contactsVM.loadDeletedContacts()
                        }
                    }
                }
                // The event is marked consumed whether or not it changed the screen.
                errorState.consumed = true
            }

        updateRestoreButton()
        // Each time the view is built, the view model's recover state is reset to None, which
        // clears any result left by an earlier restore.
        contactsVM.recoverState.setValue(RecoverProcessor.RecoverState.None)
    }

    override fun onStart() {
        super.onStart()
        // Loading runs on every start, not only on first creation. setState(state) then re-applies
        // the stored state to the current views.
        contactsVM.loadDeletedContacts()
        setState(state)
    }


    // Selection listener
    private fun onSelectionChanged(select: Boolean) {
        // The adapter calls this with whether the select-all box should be checked. The flag is
        // set to true before the checkbox changes, and the button is refreshed with the new count.
        selectAllChecked = true
        selectAllCheckBox?.isChecked = select
        updateRestoreButton()
    }

    private var state = State.LOADING

    /**
     * View updates run inside runOnMainThread, while this.state is assigned on the caller's thread
     * after the block is handed over. LOADING shows the subtitle and the loading layout, and
     * NOT_EMPTY shows the subtitle, the list and select-all. ERROR shows only the error layout and
     * EMPTY only the empty layout. When the view is null, every lookup is skipped through safe
     * calls.
     */
    private fun setState(state: State) {
        CommonUtils.runOnMainThread {
            val mSubtitle = this.view?.findViewById<android.view.View>(R.id.subtitle) as AppCompatTextView?
            val subtitleCondition = state == State.LOADING || state == State.NOT_EMPTY
            mSubtitle?.setVisibleOrGone(subtitleCondition)
            val mFullListView = this.view?.findViewById<android.view.View>(R.id.contacts_rv) as RecyclerView?
            val fullListViewCondition = state == State.NOT_EMPTY
            mFullListView?.setVisibleOrGone(fullListViewCondition)
            this.selectAllCheckBox?.setVisibleOrGone(fullListViewCondition)
            val mCommonErrorLayout = this.view?.findViewById<android.view.View>(R.id.common_error) as FrameLayout?
            mCommonErrorLayout?.setVisibleOrGone(state == State.ERROR)
            val mEmptyLayout = this.view?.findViewById<android.view.View>(R.id.empty) as FrameLayout?
            mEmptyLayout?.setVisibleOrGone(state == State.EMPTY)
            val mLoadingLayout = this.view?.findViewById<android.view.View>(R.id.loading) as FrameLayout?
            mLoadingLayout?.setVisibleOrGone(state == State.LOADING)

            // With nothing to restore, the button is always enabled and relabelled to go back to
            // contacts. Otherwise updateRestoreButton sets it from the selection, and only
            // NOT_EMPTY installs the restore click handler, so in LOADING the button keeps
            // whatever listener it already had.
            if (state == State.EMPTY || state == State.ERROR) {
                (this.view?.findViewById<android.view.View>(R.id.restore_btn) as AppCompatButton?)?.isEnabled = true
                (this.view?.findViewById<android.view.View>(R.id.restore_btn) as AppCompatButton?)
                    ?.setText(R.string.a_contacts_backToContacts)
                (this.view?.findViewById<android.view.View>(R.id.restore_btn) as AppCompatButton?)
                    ?.setOnClickListener(FragmentClickListener(5, this))
            } else {
                this.updateRestoreButton()
                if (state == State.NOT_EMPTY) {
                    (this.view?.findViewById<android.view.View>(R.id.restore_btn) as AppCompatButton?)
                        ?.setOnClickListener(ClickHandler2(this, 4))
                }
            }
        }
        this.state = state
    }

    fun updateRestoreButton() {
        // The button is enabled only with at least one selection. The label formats the count, so
        // three selected contacts put 3 into the restore string.
        view?.findViewById<AppCompatButton>(R.id.restore_btn)?.isEnabled = adapter.selectedItems.isNotEmpty()
        view?.findViewById<AppCompatButton>(R.id.restore_btn)?.text =
            getString(R.string.a_contacts_restoreSelectedDeletedContacts, adapter.selectedItems.size)
    }
}
