/*
 * Exposes the state of contact backups, recovery of deleted contacts and restore of backup books
 * to the UI, as LiveData and StateFlow. Starting values come from the ContactManager processors
 * and from values cached in Prefs. The init block loads the backup list and subscribes on the main
 * thread to the backup, recover and restore state streams. Each successful backup, recover or
 * restore, and each cancel, schedules refreshWithDelay, which reloads the last backup date, the
 * deleted contacts and the backups after 5 seconds. Each load keeps its own Disposable so that a
 * second request cannot start while one is running, and onCleared disposes all of them.
 */
package com.evsatro.evsatro.ui.contacts

import com.evsatro.evsatro.analytics.AnalyticsTracker
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.shared.ConsumableEvent
import app.ui.shared.ConsumableValue
import app.ui.shared.SingleLiveEvent
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.contacts.wizard.ContactsWizardScreen
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.backup.BackupProcessor.BackupState
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor.BackupFrequency
import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor.RecoverState
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor.RestoreState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException

class ContactsVM : ViewModel() {

    /**
     * Public and mutable, so callers move the wizard between screens directly; it starts on MAIN.
     */
    val wizardScreenState = MutableStateFlow(ContactsWizardScreen.MAIN)
    val loadingState = MutableStateFlow(ConsumableValue(false))

    private val _frequency = MutableLiveData(ContactManager.plannedBackupProcessor.getBackupFrequency())
    /**
     * Reads -1 when the key was never written. loadLastBackupInfo stores the fetched value, or 0
     * on a 404, so a negative value means no result has been cached yet.
     */
    private val _lastBackupTime = MutableLiveData(Prefs.preferences.getLong("last_backup", -1L))
    private val _lastBackupError = SingleLiveEvent<ErrorState>()
    private val _deletedContacts = MutableLiveData<List<ContactItem>>()
    /**
     * The count cached from the last successful load, so a size can be shown before
     * getDeletedContacts answers.
     */
    private val _deletedContactsSize = MutableLiveData(Prefs.preferences.getInt("deleted_contacts_size", 0))
    private val _deletedContactsError = SingleLiveEvent<ErrorState>()
    private val _backups = MutableLiveData<List<BookItem>>()
    private val _backupsError = SingleLiveEvent<ErrorState>()
    private val _backupState = MutableLiveData<BackupState>()
    /**
     * Public and mutable. The subscriptions in init assign them through this@ContactsVM because
     * their lambda parameters share these names.
     */
    val recoverState = MutableLiveData<RecoverState>()
    val restoreState = MutableLiveData<RestoreState>()

    val wizardScreenFlow = wizardScreenState.asStateFlow()
    val loadingFlow = loadingState.asStateFlow()

    //liveData
    val frequencyLiveData = _frequency as LiveData<BackupFrequency>
    val lastBackupTimeLiveData = _lastBackupTime as LiveData<Long>
    val lastBackupErrorEvents = _lastBackupError as LiveData<ErrorState>
    val deletedContactsLiveData = _deletedContacts as LiveData<List<ContactItem>>
    val deletedContactsSizeLiveData = _deletedContactsSize as LiveData<Int>
    val deletedContactsErrorEvents = _deletedContactsError as LiveData<ErrorState>
    val backupsLiveData = _backups as LiveData<List<BookItem>>
    val backupsErrorEvents = _backupsError as LiveData<ErrorState>
    val backupStateLiveData = _backupState as LiveData<BackupState>
    val recoverStateLiveData = recoverState as LiveData<RecoverState>
    val restoreStateLiveData = restoreState as LiveData<RestoreState>

    /**
     * The load Disposables also serve as in-flight flags: a non-null one that is not disposed
     * means a request is running, and both callbacks reset it to null.
     */
    private var backupsDisposable: Disposable? = null
    /**
     * These three are assigned only once, in init, and live until onCleared.
     */
    private val backupStateDisposable: Disposable?
    private val recoverStateDisposable: Disposable?
    private val restoreStateDisposable: Disposable?
    private var lastBackupDisposable: Disposable? = null
    private var deletedContactsDisposable: Disposable? = null

    /**
     * The last list handed to recover, kept so that a null argument can retry it.
     */
    private var recoveredContacts: List<ContactItem>? = null
    var restoredBooks: List<BookItem>? = null

    companion object {
        private const val TAG = "ContactsVM"

        /**
         * Lives in the companion, so it needs no ViewModel instance. Progress comes back to any
         * live instance through its backupStateObservable subscription.
         */
        fun doBackup() {
            logDebug(TAG, "doBackup()")
            ContactManager.backupProcessor.backupNow()
        }
    }

    init {
        // Returns at once if ContactManager is not prepared yet. The subscriptions below are set
        // up either way.
        loadBackups()
        backupStateDisposable = ContactManager.backupProcessor.backupStateObservable.observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
            App.logException(it, "getBackupStateObservable", report = true)
        }, onNext = { backupState ->
            logVerbose(javaClass.simpleName, "backup state: $backupState")
            when (backupState) {
                is BackupState.Succeeded -> {
                    // Succeeded is published only after the 5-second wait, once the three reloads
                    // have been started. The loads are asynchronous, so they may not have finished
                    // by then.
                    refreshWithDelay {
                        _backupState.value = backupState
                    }
                }
                else -> _backupState.value = backupState
            }
            if (backupState is BackupState.Succeeded || backupState is BackupState.Failed) {
                // After Succeeded or Failed, the processor is reset 100 ms later. Because this
                // runs in viewModelScope, the reset is dropped if the ViewModel is cleared first.
                viewModelScope.launch {
                    delay(100)
                    ContactManager.backupProcessor.resetBackupState()
                }
            }
        })
        recoverStateDisposable = ContactManager.recoverProcessor.recoverStateObservable.observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
            App.logException(it, "getRecoverStateObservable", report = true)
        }, onNext = { recoverState ->
            logDebug(javaClass.simpleName, "recover state: $recoverState")
            this@ContactsVM.recoverState.value = recoverState
            when (recoverState) {
                is RecoverState.Succeeded -> {
                    // Clearing the list makes a later recoverDeletedContacts(null) return without
                    // retrying a recovery that already finished.
                    recoveredContacts = null
                    refreshWithDelay()
                }
                else -> {}
            }
        })
        restoreStateDisposable = ContactManager.restoreProcessor.getRestoreStateObservable().observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
            App.logException(it, "getRestoreStateObservable", report = true)
        }, onNext = { restoreState ->
            logDebug(javaClass.simpleName, "restore state: $restoreState")
            this@ContactsVM.restoreState.value = restoreState
            when (restoreState) {
                is RestoreState.Succeeded -> {
                    restoredBooks = null
                    refreshWithDelay()
                }
                else -> {}
            }
        })
    }

    /**
     * Disposing stops the Rx callbacks from writing to LiveData after clearing. Pending delays in
     * viewModelScope are cancelled by the framework.
     */
    override fun onCleared() {
        logDebug(TAG, "onCleared()")
        backupsDisposable?.dispose()
        backupStateDisposable?.dispose()
        recoverStateDisposable?.dispose()
        lastBackupDisposable?.dispose()
        deletedContactsDisposable?.dispose()
        restoreStateDisposable?.dispose()
    }

    fun setFrequency(newFreq: BackupFrequency) {
        logDebug(TAG, "setFrequency($newFreq)")
        // The analytics property changes only on a real change, and its value is the enum's
        // toString in lower case.
        if (newFreq != ContactManager.plannedBackupProcessor.getBackupFrequency()) {
            val frequency = newFreq.toString().lowercase()
            AnalyticsTracker.setUserProperty("s_cntcs_frequency", frequency)
        }
        ContactManager.plannedBackupProcessor.setBackupFrequency(newFreq)
        // The value is read back from the processor rather than taken from newFreq, so the
        // LiveData shows what the processor actually holds.
        _frequency.value = ContactManager.plannedBackupProcessor.getBackupFrequency()
    }

    // Reloads backup info, deleted contacts and backups after a pause while the scope is still active
    private fun refreshWithDelay(onFinally: (() -> Unit)? = null) {
        viewModelScope.launch {
            delay(5000)
            if (isActive) {
                loadLastBackupInfo()
                loadDeletedContacts()
                loadBackups()
                // onFinally runs once the three loads have been started, not when they complete.
                onFinally?.invoke()
            }
        }
    }

    fun loadDeletedContacts() {
        // Each load returns silently until ContactManager is prepared, so calls made too early are
        // lost, not queued.
        if (!ContactManager.isPreparedToWork) return
        // Calls made while a request is running are ignored, not queued. For example, three quick
        // refreshes produce one request.
        if (deletedContactsDisposable == null || deletedContactsDisposable!!.isDisposed) {
            logDebug(TAG, "loadDeletedContacts()")
            // On success, it publishes the list and its size and persists the size for the next
            // start.
            deletedContactsDisposable = ContactManager.recoverProcessor.getDeletedContacts().observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess = {
                deletedContactsDisposable = null
                _deletedContacts.value = it
                _deletedContactsSize.value = it.size
                Prefs.preferences.edit().putInt("deleted_contacts_size", it.size).apply()
                logDebug(TAG, "fetchDeletedContacts> size ${it.size}")
            }, onError = {
                deletedContactsDisposable = null
                when (it) {
                    is HttpException -> if (it.code() == 404) {
                        // A 404 counts as "no book": it gives an empty list and size 0 with no
                        // error event. The exception is still reported below, as every error is.
                        _deletedContacts.value = emptyList()
                        _deletedContactsSize.value = 0
                        Prefs.preferences.edit().putInt("deleted_contacts_size", 0).apply()
                        logDebug(TAG, "fetchDeletedContacts> 404 - book not found")
                    } else {
                        // Any other HTTP status falls through to the same error event as a
                        // non-HTTP failure.
                        logError(TAG, "fetchDeletedContacts> error", it)
                        _deletedContactsError.setValue(ErrorState(it))
                    }
                    else -> {
                        logError(TAG, "fetchDeletedContacts> error", it)
                        _deletedContactsError.setValue(ErrorState(it))
                    }
                }
                App.logException(it, "getDeletedContacts", report = true)
            })
        }
    }

    fun loadLastBackupInfo() {
        if (!ContactManager.isPreparedToWork) return
        if (lastBackupDisposable == null || lastBackupDisposable!!.isDisposed) {
            logDebug(TAG, "loadLastBackupInfo()")
            // Success caches the fetched value under "last_backup", so the next ViewModel starts
            // with it.
            lastBackupDisposable = ContactManager.backupProcessor.refreshLastBackupDate().observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess = {
                lastBackupDisposable = null
                _lastBackupTime.value = it
                Prefs.preferences.edit().putLong("last_backup", it).apply()
                logDebug(TAG, "fetchLastBackup> $it")
            }, onError = {
                lastBackupDisposable = null
                when (it) {
                    is HttpException -> if (it.code() == 404) {
                        // 0 is kept apart from -1: it records that the server answered that there
                        // is no book.
                        _lastBackupTime.value = 0L
                        Prefs.preferences.edit().putLong("last_backup", 0L).apply()
                        logDebug(TAG, "fetchLastBackup> 404 - book not found")
                    } else {
                        logError(TAG, "Error fetchLastBackup>", it)
                        // An error event is sent only when nothing is cached. With a stored -1 the
                        // UI gets the event; with a stored 0 or a positive value it stays silent
                        // and keeps the cached value.
                        if (Prefs.preferences.getLong("last_backup", -1L) < 0) {
                            _lastBackupError.setValue(ErrorState(it))
                        }
                    }
                    else -> {
                        logError(TAG, "Error fetchLastBackup>", it)
                        if (Prefs.preferences.getLong("last_backup", -1L) < 0) {
                            _lastBackupError.setValue(ErrorState(it))
                        }
                    }
                }
                App.logException(it, "refreshLastBackupDate", report = true)
            })
        }
    }

    fun loadBackups() {
        if (!ContactManager.isPreparedToWork) return
        if (backupsDisposable == null || backupsDisposable!!.isDisposed) {
            logDebug(TAG, "loadBackups()")
            // Unlike the other two loads, a 404 here gets no special case; every failure sends an
            // error event.
            backupsDisposable = ContactManager.restoreProcessor.getBooks().observeOn(AndroidSchedulers.mainThread()).subscribeBy(onSuccess = {
                backupsDisposable = null
                _backups.value = it
                logDebug(TAG, "fetchBackups> size ${it.size}")
            }, onError = {
                backupsDisposable = null
                App.logException(it, "getBooks", report = true)
                _backupsError.setValue(ErrorState(it))
            })
        }
    }

    /**
     * Starts recovering the given deleted contacts; null repeats the last recovery (retry). The
     * list is kept until the recovery succeeds or is cancelled.
     */
    fun recoverDeletedContacts(contacts: List<ContactItem>?) {
        // A non-null argument wins, then the saved list. If both are null nothing happens; for
        // example, a null call after cancelRecover is a no-op.
        val list = contacts ?: recoveredContacts ?: return
        recoveredContacts = list
        ContactManager.recoverProcessor.recover(list)
    }

    /**
     * Starts restoring the given backups; null repeats the last restore (retry). The list is kept
     * until the restore succeeds or is cancelled.
     */
    fun restoreBooks(books: List<BookItem>?) {
        // restoredBooks is public, so code outside this class can also set or clear the list that
        // a null retry uses.
        val list = books ?: restoredBooks ?: return
        restoredBooks = list
        ContactManager.restoreProcessor.restore(list)
    }

    /**
     * The retry list is cleared before cancelling, so a later null call cannot restart a recovery
     * that was cancelled.
     */
    fun cancelRecover() {
        logDebug(TAG, "cancelRecover()")
        recoveredContacts = null
        ContactManager.recoverProcessor.cancelRecover()
        refreshWithDelay()
    }

    fun cancelRestore() {
        logDebug(TAG, "cancelRestore()")
        restoredBooks = null
        ContactManager.restoreProcessor.cancelRestore()
        refreshWithDelay()
    }

    /**
     * Wraps the throwable in ConsumableEvent, for use as the value of the SingleLiveEvent error
     * streams.
     */
    class ErrorState(throwable: Throwable) : ConsumableEvent<Throwable>(throwable)
}
