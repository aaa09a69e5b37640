/*
 * Shows the progress and outcome of a contacts restore that another screen starts in the shared
 * ContactsVM. onViewReady wires the cancel, back and retry buttons and observes
 * recoverStateLiveData. It turns each RecoverState into a screen State through updateForState, and
 * also updates the title, the progress bar and the toasts. The back handler reads the state kept
 * by that flow. While PROCESSING it asks for confirmation through a dialog whose
 * RecoverDialogListener cancels the restore and navigates back. In any other state it cancels and
 * leaves at once.
 */
package com.evsatro.evsatro.ui.contacts.recover

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import app.callbacks.ClickHandler
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.cleaner.CleanerClickListener
import com.evsatro.evsatro.ui.cleaner.FragmentClickListener
import com.evsatro.evsatro.ui.contacts.ContactsVM
import com.evsatro.evsatro.ui.contacts.ProgressBaseFragment
import com.evsatro.evsatro.ui.contacts.utils.State
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor
import com.telkomsigma.mobilecloudbisnis.R

class ContactsRecoverFragment : ProgressBaseFragment() {

    companion object {
        private const val NO_ID = 0
    }

    val contactsVM by lazy {
        // This comes from the same getFindNavFragment() scope that ContactsSelectorFragment uses, so
        // the restore started there is observed here.
        ViewModelProvider(getFindNavFragment())[ContactsVM::class.java]
    }

    // While a restore is running, ask for confirmation before leaving
    override val backPressHandler: (() -> Unit)?
        get() = onBackPressedCallback

    /**
     * In every state other than PROCESSING, cancelRecover is still called before leaving, so
     * backing out of a finished, failed or cancelled screen also goes through the view model's
     * cancel path.
     */
    private val onBackPressedCallback: () -> Unit = {
        when (state) {
            State.PROCESSING -> {
                // The dialog is kept in progressDialog, and the restore keeps running until the
                // listener's positive button is pressed.
                progressDialog = Dialogs.showMessageDialog(
                    requireContext(),
                    getString(R.string.l_contacts_stopOperationConfirmation),
                    getString(R.string.l_contacts_restoreInProgress_title),
                    onDialogCallback = RecoverDialogListener(fragment = this)
                )
            }
            else -> {
                contactsVM.cancelRecover()
                navigateBackSafely()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<AppCompatButton>(R.id.btn_cancel).setOnClickListener(CleanerClickListener(this, 4))
        requireView().findViewById<AppCompatButton>(R.id.btn_back).setOnClickListener(ClickHandler(this, 6))

        requireView().findViewById<FrameLayout>(R.id.btn_retry).setOnClickListener(FragmentClickListener(4, this))

        contactsVM
            .recoverStateLiveData
            .observe(viewLifecycleOwner) { recoverState: RecoverProcessor.RecoverState ->
                when (recoverState) {
                    is RecoverProcessor.RecoverState.Processing -> {
                        // Every Processing update re-applies the PROCESSING state, title and
                        // subtitle, so the screen is set up even when the first state it observes
                        // is already partway through a restore.
                        updateForState(State.PROCESSING)
                        requireView().findViewById<AppCompatTextView>(com.evsatro.cloudikefiles.R.id.title)
                            .setText(R.string.l_notification_restoringDeletedContacts)
                        requireView().findViewById<AppCompatTextView>(R.id.subtitle)
                            .setText(R.string.l_contacts_addingContacts)

                        // The bar switches to determinate as soon as any Processing state arrives.
                        requireView().findViewById<CircularProgressBar>(R.id.progress_bar).isIndeterminate = false

                        // Both steps share one bar that reaches 100 on success. ADDING maps
                        // progress p to p*10 and COLLECTING maps it to p*90+10, so p=0.5 shows 5
                        // during ADDING and 55 during COLLECTING.
                        if (recoverState.recoverStep == RecoverProcessor.RecoverStep.ADDING) {
                            requireView().findViewById<CircularProgressBar>(R.id.progress_bar).progress = recoverState.progress * 10f
                        } else if (recoverState.recoverStep == RecoverProcessor.RecoverStep.COLLECTING) {
                            requireView().findViewById<CircularProgressBar>(R.id.progress_bar).progress = recoverState.progress * 90f + 10f
                        }
                        // The label reads back the bar's value and truncates it with toInt, so
                        // 55.9 shows as "55%".
                        requireView().findViewById<TextView>(R.id.progress_text).text =
                            "${requireView().findViewById<CircularProgressBar>(R.id.progress_bar).progress.toInt()}%"
                    }
                    is RecoverProcessor.RecoverState.None -> {
                        // A None state from the view model is shown as CANCELLED.
                        updateForState(State.CANCELLED)
                    }
                    is RecoverProcessor.RecoverState.Succeeded -> {
                        // The bar is forced to 100 before switching to SUCCEED, whatever the last
                        // Processing value was.
                        requireView().findViewById<CircularProgressBar>(R.id.progress_bar).progress = 100f
                        updateForState(State.SUCCEED)
                        requireView().findViewById<AppCompatTextView>(com.evsatro.cloudikefiles.R.id.title)
                            .setText(R.string.l_contacts_restoreCompleted_title)
                        Toasts.showSuccess(
                            activity,
                            getString(R.string.l_notification_contactsRecoverCompleted)
                        )
                    }
                    is RecoverProcessor.RecoverState.Failed -> {
                        // Logs the throwable, sets FAILED and shows an error toast that carries a
                        // try-again note.
                        logError("ContactsRecoverFragment", "Restore failed>", recoverState.throwable)
                        updateForState(State.FAILED)
                        Toasts.showError(
                            activity,
                            getString(R.string.l_notification_recoverError),
                            getString(R.string.l_common_tryAgainNote)
                        )
                    }
                    else -> {
                    }
                }
            }
    }

}
