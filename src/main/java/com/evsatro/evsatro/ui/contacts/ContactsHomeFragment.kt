/*
 * Runs the contacts backup home screen. Its rows start permission-gated actions, and it renders
 * the shared ContactsVM's LiveData (frequency, backup state, deleted count, last backup time,
 * errors) into views that are looked up once and cached. The cache is emptied in onDestroyView so
 * a recreated hierarchy is looked up again. The observers share backupInProgress and offline with
 * updateToolbarTitle: the first tells a fresh success from a stale one, the second switches the
 * toolbar layout. onStart reloads the backup info and deleted contacts each time the screen
 * starts.
 */
package com.evsatro.evsatro.ui.contacts

import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.contacts.util.frequencyLabel
import com.evsatro.evsatro.tool.currentLocale
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.view.ProgressButton
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecontacts.core.backup.BackupProcessor
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ContactsHomeFragment : ContactsBaseFragment() {

    override val showsToolbar = true

    /**
     * Maps view ids to views found in the current view hierarchy, so entries are valid only until
     * clearCache runs.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    override val stubLayoutRes = R.layout.fragment_contacts_home

    /**
     * Scoped to ContactsRootFragment, so this fragment and the sheets and screens it opens share
     * one ContactsVM instance.
     */
    private val contactsVM by lazy { ViewModelProvider(getFindNavFragment()).get(ContactsVM::class.java) }

    /**
     * Lazy because getString needs an attached context, and the format is first used by the
     * last-backup observer.
     */
    private val lastBackupDateFormat by lazy {
        SimpleDateFormat(getString(R.string.l_contacts_lastBackupFormat), currentLocale)
    }

    /**
     * Starts from the stored preference, where -1 means no known backup, and is overwritten by
     * lastBackupTimeLiveData. A negative value lets the error observer switch to the offline
     * title.
     */
    private var lastBackupTime = Prefs.preferences.getLong("last_backup", -1L)
    /**
     * Holds whether the previous backup state was Processing. A success toast is shown only when
     * Succeeded follows a Processing state seen here, not when an old Succeeded is delivered again
     * on re-observe.
     */
    private var backupInProgress = false
    /**
     * Set only by a host-resolution error while no backup time is known, and cleared once the
     * network returns; selects the offline toolbar layout.
     */
    private var offline = false

    /**
     * Each action runs only inside the requestContactsPermission callback.
     */
    companion object {
        fun ContactsHomeFragment.onBackupContactsClick() {
            requestContactsPermission(getString(R.string.a_notification_allowBackupContacts)) {
                ContactsVM.doBackup()
            }
        }

        fun ContactsHomeFragment.onFrequencyClick() {
            requestContactsPermission(null) {
                // With no activity the sheet is not shown, but the click event is still logged.
                activity?.let { FreqSelectorSheet().show(it.supportFragmentManager, "FreqSelectorSheet") }
                AnalyticsTracker.logEvent(null, "contacts_frequency_click")
            }
        }

        fun ContactsHomeFragment.onRestoreContactsClick() {
            requestContactsPermission(getString(R.string.a_notification_allowRestoreContacts)) {
                // Navigation is skipped if the fragment is no longer added when the callback runs.
                if (!isAdded) return@requestContactsPermission
                findNavController().navigate(R.id.fragment_backups_selector, null, null)
            }
        }

        fun ContactsHomeFragment.onRecoverContactsClick() {
            requestContactsPermission(getString(R.string.a_notification_allowRecoverContacts)) {
                if (!isAdded) return@requestContactsPermission
                findNavController().navigate(R.id.fragment_contacts_selector, null, null)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The default is true, so the wizard opens only when the preference is stored as false.
        if (!Prefs.preferences.getBoolean("wizard_contacts_shown", true)) {
            navigateOnceSafely(this, R.id.fragment_contacts_wizard)
            // Waiting until STARTED means the view exists, so viewLifecycleOwner can be read
            // without throwing.
            lifecycleScope.launchWhenStarted {
                val owner = viewLifecycleOwner
                owner.lifecycleScope.launch {
                    owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        contactsVM.loadingFlow.collectLatest {
                            // Comparing with true treats null and false alike, so only true
                            // content sets DAILY frequency and starts a backup.
                            if (it.getContentIfNotHandled() == true) {
                                requestContactsPermission(null) {
                                    contactsVM.setFrequency(PlannedBackupProcessor.BackupFrequency.DAILY)
                                    ContactsVM.doBackup()
                                }

                            }
                        }
                    }
                }
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super so the next onViewReady finds views in the new hierarchy rather than
        // detached ones.
        clearCache()
    }


    override fun onToolbarReady(toolbar: MaterialToolbar) {
        updateToolbarTitle()
    }


    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        updateToolbarTitle()

        // The listener fires once before the first draw, when free_space has a measured height, so
        // TopImageVisibilityTask can hide top_img when that height is 0.
        val top = findCachedView(R.id.free_space) as View
        OneShotPreDrawListener.add(top, TopImageVisibilityTask(top, this))

        (findCachedView(R.id.layout_backup_frequency) as LinearLayoutCompat).setOnClickListener { onFrequencyClick() }
        (findCachedView(R.id.layout_backup_restore) as LinearLayoutCompat).setOnClickListener { onRestoreContactsClick() }
        (findCachedView(R.id.layout_backup_deleted) as LinearLayoutCompat).setOnClickListener { onRecoverContactsClick() }
        (findCachedView(R.id.backup_btn) as ProgressButton).setOnClickListener { onBackupContactsClick() }

        contactsVM.frequencyLiveData.observe(viewLifecycleOwner) { frequency ->
            (findCachedView(R.id.backup_frequency_status) as AppCompatTextView).text = frequency.frequencyLabel(activity)
        }

        contactsVM.backupStateLiveData.observe(viewLifecycleOwner) { state ->
            logVerbose(TAG, "onBackupStateChanged state = $state")
            // A None state changes nothing, leaving controls and backupInProgress as they were.
            if (state is BackupProcessor.BackupState.None) return@observe
            val isFailed = state is BackupProcessor.BackupState.Failed
            // For example, Processing followed by Succeeded finds backupInProgress true and shows
            // the toast. A lone Succeeded finds it false and shows none.
            var isCompleted = (state is BackupProcessor.BackupState.Succeeded && backupInProgress)
            if (isFailed && isAdded) {
                // Quota errors get the storage prompt instead of the generic error toast.
                if ((state as BackupProcessor.BackupState.Failed).throwable is QuotaExceededException) {
                    activity?.let { Toasts.showStorageCta(it) }
                } else {
                    Toasts.showError(activity,
                        getString(R.string.l_notification_backupError),
                        getString(R.string.l_common_tryAgainNote))
                }
            } else if (isCompleted) {
                Toasts.showSuccess(activity,
                    getString(R.string.l_notification_contactsBackupCompleted))
            }
            // Updated only after the toast decision, so the check above compared against the
            // previous state.
            backupInProgress = state is BackupProcessor.BackupState.Processing
            (findCachedView(R.id.backup_btn) as ProgressButton).postDelayed({ updateToolbarTitle() }, if (isCompleted) 200L else 0L)
            (findCachedView(R.id.layout_backup_status) as LinearLayoutCompat).isEnabled = !backupInProgress
            (findCachedView(R.id.layout_backup_frequency) as LinearLayoutCompat).isEnabled = !backupInProgress
            (findCachedView(R.id.layout_backup_deleted) as LinearLayoutCompat).isEnabled = !backupInProgress
            (findCachedView(R.id.layout_backup_restore) as LinearLayoutCompat).isEnabled = !backupInProgress
        }

        // The nullable cast lets this skip silently when the view is not found.
        contactsVM.deletedContactsSizeLiveData.observe(viewLifecycleOwner) {
            (findCachedView(R.id.backup_deleted_status) as AppCompatTextView?)?.text = it.toString()
        }

        contactsVM.lastBackupTimeLiveData.observe(viewLifecycleOwner) {
            lastBackupTime = it
            // Zero or negative times, including the -1 default, show the no-backups texts.
            if (lastBackupTime > 0) {
                (findCachedView(R.id.tv_last_backup) as AppCompatTextView).text =
                    lastBackupDateFormat.format(lastBackupTime)
                // Days are counted from epoch milliseconds, so the day changes at UTC midnight.
                // For example, today 19000 and last backup 18998 give daysDiff 2, which selects
                // the plural form and fills in 2.
                val today = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis())
                val lastBackup = TimeUnit.MILLISECONDS.toDays(lastBackupTime)
                val daysDiff = today - lastBackup
                (findCachedView(R.id.contacts_description) as AppCompatTextView).text = if (daysDiff == 0L) {
                    getString(R.string.l_contacts_backupTodayMessage)
                } else {
                    resources.getQuantityString(R.plurals.l_contacts_backupDaysAgoMessage, daysDiff.toInt(),
                        daysDiff.toInt())
                }
            } else {
                (findCachedView(R.id.tv_last_backup) as AppCompatTextView).setText(R.string.l_contacts_noBackups)
                (findCachedView(R.id.contacts_description) as AppCompatTextView).text =
                    getString(R.string.l_common_backupDescription)

            }
        }

        contactsVM.lastBackupErrorEvents.observe(viewLifecycleOwner) { event ->
            val throwable = event.content
            // Only host-resolution failures, thrown directly or as the cause, are handled; other
            // errors are just consumed.
            if (throwable is UnknownHostException || throwable!!.cause is UnknownHostException) {
                // The offline title is shown only when no backup time is known.
                if (lastBackupTime < 0L) {
                    offline = true
                    updateToolbarTitle()
                }
                // Once the network returns, the offline title is cleared and both data sets are
                // reloaded.
                onNetworkAvailable {
                    if (offline) {
                        offline = false
                        updateToolbarTitle()
                    }
                    contactsVM.loadLastBackupInfo()
                    contactsVM.loadDeletedContacts()
                }
            }
            // Every event is marked consumed, whether or not it was handled.
            event.consumed = true
        }

    }

    override fun onStart() {
        super.onStart()
        // Reloads on every start, so data refreshes when the user returns to the screen.
        contactsVM.loadLastBackupInfo()
        contactsVM.loadDeletedContacts()
    }


    override fun clearCache() {
        viewCache.clear()
    }


    /**
     * Only found views are cached, so a missing id is searched again on every call. Returns null
     * when the fragment has no view.
     */
    fun findCachedView(@IdRes id: Int): View? = viewCache[id] ?: (view?.findViewById<View>(id))?.also {
        viewCache[id] = it
    }

    private fun updateToolbarTitle() {
        if (offline) {
            // A null toolbar leaves the title unchanged. Offline mode uses the layout with a
            // progress indicator.
            val toolbar = setupToolbar(R.layout.toolbar_title_progress) ?: return
            toolbar.findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.l_contacts_statusOffline)
        } else {
            val toolbar = setupToolbar(R.layout.toolbar_title) ?: return
            toolbar.findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.a_nav_contacts)
        }
    }

}
