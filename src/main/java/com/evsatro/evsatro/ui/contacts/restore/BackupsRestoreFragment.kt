/*
 * Shows the progress and outcome of a contacts restore that the shared ContactsVM runs. Once the
 * view is ready it wires the cancel, back and retry buttons, then observes the view model's
 * restore state and maps each RestoreState to a screen State, title, progress and toast. The
 * cancel button and the system back press share one callback: while the restore is PROCESSING it
 * asks for confirmation, and RestoreDialogListener does the cancelling. Otherwise it cancels at
 * once and leaves.
 */
package com.evsatro.evsatro.ui.contacts.restore

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.contacts.ContactsVM
import com.evsatro.evsatro.ui.contacts.ProgressBaseFragment
import com.evsatro.evsatro.ui.contacts.utils.State
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor
import com.telkomsigma.mobilecloudbisnis.R

class BackupsRestoreFragment : ProgressBaseFragment() {
    /**
     * The view model is scoped to the fragment from getFindNavFragment rather than to this
     * fragment. BackupsSelectorFragment gets ContactsVM the same way.
     */
    private val contactsVmLazy: ContactsVM by lazy {
        ViewModelProvider(getFindNavFragment()).get(ContactsVM::class.java)
    }

    /**
     * Public so RestoreDialogListener can cancel the restore through it.
     */
    val contactsVM: ContactsVM
        get() = contactsVmLazy

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewReady(view: View, bundle: Bundle?) {
        requireView().findViewById<AppCompatButton>(R.id.btn_cancel).setOnClickListener {
            // Runs the same logic as the system back press, so cancelling mid-restore still asks
            // for confirmation.
            onBackPressedCallback.invoke()
        }
        requireView().findViewById<AppCompatButton>(R.id.btn_back).setOnClickListener {
            navigateBackSafely()
        }
        requireView().findViewById<FrameLayout>(R.id.btn_retry).setOnClickListener {
            // Restarts the restore with the previously selected books
            contactsVM.restoreBooks(null)
        }
        contactsVM.restoreStateLiveData.observe(viewLifecycleOwner) {
            logVerbose(TAG, "Restore state = $it")
            when (it) {
                is RestoreProcessor.RestoreState.Processing -> {
                    updateForState(State.PROCESSING)
                    requireView().findViewById<AppCompatTextView>(com.evsatro.cloudikefiles.R.id.title)
                        .setText(R.string.l_contacts_restoreInProgress_title)
                    // Only the ADDING step reports measurable progress. Every other step shows a
                    // spinning bar.
                    val isIndeterminate = it.restoreStep != RestoreProcessor.RestoreStep.ADDING
                    // The mode is assigned only when it differs from the bar's current mode.
                    if (requireView().findViewById<CircularProgressBar>(R.id.progress_bar).isIndeterminate != isIndeterminate) {
                        requireView().findViewById<CircularProgressBar>(R.id.progress_bar).isIndeterminate =
                            isIndeterminate
                    }
                    // The subtitle is picked from the bar's mode after the update: collecting text
                    // while indeterminate, a wait message while adding.
                    requireView().findViewById<AppCompatTextView>(R.id.subtitle).setText(
                        if (requireView().findViewById<CircularProgressBar>(R.id.progress_bar).isIndeterminate) R.string.l_contacts_collectingContacts
                        else R.string.l_common_pleaseWait
                    )
                    // progress is treated as a fraction. For example, 0.425 gives the text "42%"
                    // because toInt truncates, while the bar receives 42.5.
                    if (!requireView().findViewById<CircularProgressBar>(R.id.progress_bar).isIndeterminate) {
                        requireView().findViewById<AppCompatTextView>(R.id.progress_text).text =
                            "${(it.progress * 100).toInt()}%"
                        requireView().findViewById<CircularProgressBar>(R.id.progress_bar).progress =
                            it.progress * 100
                    }
                }

                is RestoreProcessor.RestoreState.None -> {
                    // A None state is shown as cancelled.
                    updateForState(State.CANCELLED)
                }

                is RestoreProcessor.RestoreState.Succeeded -> {
                    updateForState(State.SUCCEED)
                    requireView().findViewById<AppCompatTextView>(com.evsatro.cloudikefiles.R.id.title)
                        .setText(R.string.l_contacts_restoreCompleted_title)
                    Toasts.showSuccess(
                        activity,
                        getString(R.string.l_notification_contactsRestoreCompleted)
                    )
                }

                is RestoreProcessor.RestoreState.Failed -> {
                    // The FAILED state brings up the retry button, which calls restoreBooks(null).
                    logError("BackupsRestoreFragment", "Restore failed>", it.throwable)
                    updateForState(State.FAILED)
                    Toasts.showError(
                        activity,
                        getString(R.string.l_notification_restoreError),
                        getString(R.string.l_common_tryAgainNote)
                    )
                }
            }
        }
    }

    /**
     * Routes the system back press through the same confirmation logic as the cancel button.
     */
    override val backPressHandler: (() -> Unit)?
        get() = onBackPressedCallback

    private val onBackPressedCallback: () -> Unit = {
        if (state == State.PROCESSING) {
            // The dialog is kept in progressDialog. Confirming it runs
            // RestoreDialogListener.onPositiveClick.
            progressDialog = Dialogs.showMessageDialog(
                requireContext(),
                getString(R.string.l_contacts_stopOperationConfirmation),
                getString(R.string.l_contacts_restoreInProgress_title),
                onDialogCallback = RestoreDialogListener(this),
            )
        } else {
            // Outside PROCESSING, cancelRestore is still called before leaving, including after
            // success or failure.
            contactsVM.cancelRestore()
            navigateBackSafely()
        }
    }

}
