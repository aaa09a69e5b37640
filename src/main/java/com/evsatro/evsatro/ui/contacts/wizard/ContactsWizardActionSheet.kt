/*
 * Shows a bottom sheet that cannot be dismissed by the user and walks them from a contacts intro
 * screen to a daily-backup opt-in screen. It borrows ContactsVM from the current primary fragment,
 * so it reads and writes that fragment's state. onViewCreated collects wizardScreenFlow and, for
 * each screen value, rebinds the texts, visibility and button listeners. ContinueClickListener
 * saves the shown flag, optionally starts daily backup, then dismisses. setupDialog adds a
 * callback that undoes dragging, and onDismiss removes it.
 */
package com.evsatro.evsatro.ui.contacts.wizard

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import com.evsatro.evsatro.tool.hasAllContactsPermissions
import com.evsatro.evsatro.ui.contacts.ContactsRootFragment
import com.evsatro.evsatro.ui.contacts.ContactsVM
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.shared.ConsumableEvent
import kotlinx.android.synthetic.main.sheet_contacts_wizard.*
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ContactsWizardActionSheet : BottomSheetDialogFragment() {

    /**
     * Lazy, so the fragment manager is only queried on first use, after the sheet is attached; the
     * current primary fragment must be a ContactsRootFragment or the cast throws.
     */
    private val contactsVmLazy: Lazy<ContactsVM> = lazy {
        var f = getCurrentPrimaryFragment(requireActivity().supportFragmentManager)
        f = f as ContactsRootFragment
        // Scoping the provider to that fragment returns its existing ContactsVM instead of one
        // private to the sheet.
        ViewModelProvider(f)[ContactsVM::class.java]
    }
    private val contactsVm: ContactsVM by contactsVmLazy

    /**
     * Lets taps on the whole enable_backup row flip the switch.
     */
    class ToggleBackupClickListener(private val sheet: ContactsWizardActionSheet) :
        View.OnClickListener {
        override fun onClick(view: View) {
            val wasChecked = sheet.switch_backup.isChecked
            sheet.switch_backup.isChecked = !wasChecked
        }
    }

    class ContinueClickListener(private val sheet: ContactsWizardActionSheet) :
        View.OnClickListener {
        override fun onClick(view: View) {
            // Remember that the wizard has been shown
            Prefs.preferences.edit().putBoolean("wizard_contacts_shown", true).apply()
            // With the switch off, only the shown flag is saved and the sheet closes.
            if (sheet.switch_backup.isChecked) {
                // Without contacts permissions no backup is scheduled; the loading event is posted
                // on the view model instead.
                if (hasAllContactsPermissions()) {
                    sheet.contactsVm.setFrequency(PlannedBackupProcessor.BackupFrequency.DAILY)
                    ContactsVM.doBackup()
                } else {
                    sheet.contactsVm.loadingState.value = ConsumableEvent(true)
                }
            }
            sheet.dismiss()
        }
    }

    class DailyBackupClickListener(private val sheet: ContactsWizardActionSheet) :
        View.OnClickListener {
        override fun onClick(view: View) {
            sheet.contactsVm.wizardScreenState.value = ContactsWizardScreen.DAILY_BACKUP
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps do not close the sheet; dismissal comes from
        // ContinueClickListener.
        isCancelable = false
        dialog?.setCancelable(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_contacts_wizard, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(contactsVm.wizardScreenFlow) {
            // whenStarted suspends collection while the view is below STARTED, and the view
            // lifecycle scope cancels it when the view is destroyed; collectLatest restarts the
            // block on each new screen value.
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.whenStarted {
                    collectLatest {
                        // Each emission rebinds continue_btn, so the same button advances the
                        // wizard on MAIN and finishes it on DAILY_BACKUP.
                        if (it == ContactsWizardScreen.DAILY_BACKUP) {
                            wizard_title.setText(R.string.l_contacts_fsBackupTitle)
                            wizard_subtitle.setText(R.string.l_contacts_fsBackupMessage)
                            enable_daily_backup.setVisibleOrGone(true)
                            phone_layout.setVisibleOrGone(false)
                            // Daily backup is preselected each time this screen is shown.
                            switch_backup.isChecked = true
                            enable_backup
                                .setOnClickListener(ToggleBackupClickListener(this@ContactsWizardActionSheet))
                            continue_btn
                                .setOnClickListener(ContinueClickListener(this@ContactsWizardActionSheet))
                        } else {
                            wizard_title.setText(R.string.l_contacts_fsTitle)
                            wizard_subtitle.setText(R.string.l_contacts_fsMessage)
                            phone_layout.setVisibleOrGone(true)
                            enable_daily_backup.setVisibleOrGone(false)
                            // On MAIN, enable_backup gets no listener here, and continue only
                            // switches to DAILY_BACKUP.
                            continue_btn
                                .setOnClickListener(DailyBackupClickListener(this@ContactsWizardActionSheet))
                        }
                    }
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        (dialog as? BottomSheetDialog)?.behavior?.removeBottomSheetCallback(sheetCallback)
        super.onDismiss(dialog)
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val bottomSheetBehavior =
            (dialog as BottomSheetDialog).behavior
        // Opens fully expanded rather than at the peek height.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.addBottomSheetCallback(sheetCallback)
    }

    private val sheetCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            // Any drag start is answered by forcing STATE_EXPANDED, so the sheet cannot be pulled
            // down or hidden.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Cancel the behavior of a dragging the BottomSheet.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    val bottomSheetBehavior =
                        (dialog as? BottomSheetDialog)?.behavior
                    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
}
