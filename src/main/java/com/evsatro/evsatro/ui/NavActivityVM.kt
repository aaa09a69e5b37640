/*
 * Holds NavActivity's navigation state while the activity is recreated: scroll positions, the
 * current and selection paths, the selected tab, the search query and one queued nested
 * destination. Tab reselections go out as one-shot events on a shared flow.
 * fetchAndOpenSharedAlbum opens a shared link with a single subscription kept in linkObserver. It
 * turns each kind of failure into a dialog and, on success, publishes the album through
 * linkResultState, which observers read from linkResultFlow.
 */
package com.evsatro.evsatro.ui

import android.app.Activity
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import app.callbacks.AlbumState
import app.callbacks.DialogInputListener
import app.callbacks.UiState
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.ApiClient
import com.evsatro.evsatro.tool.getString as getString2
import com.evsatro.evsatro.ui.Dialogs.showPasswordDialog
import com.evsatro.evsatro.ui.Dialogs.showProgressDialog
import com.evsatro.evsatro.ui.Dialogs.showViewDialog
import com.evsatro.evsatro.ui.Toasts.showOfflineError
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.features.albums.exceptions.AlbumNotFoundException
import com.evsatro.cloudikecommon.exceptions.WrongPasswordException
import com.evsatro.cloudikecommon.exceptions.share.SharedLinkExpiredException
import com.evsatro.cloudikephotos.features.share.exceptions.NotInTheCollaboratorListException
import com.evsatro.cloudikephotos.features.share.exceptions.PasswordRequiredException
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.LoadingDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import app.ui.shared.ConsumableEvent
import app.ui.shared.ScrollInfo
import events.PhotosEvent

class NavActivityVM : ViewModel() {
    /**
     * Holds the id of the queued destination; 0 means nothing is queued.
     */
    var pendingRequestCount: Int = 0
    var savedState: Bundle? = null
    /**
     * The one running shared-link request; it is disposed before each new request and when the
     * view model is cleared.
     */
    var linkObserver: Disposable? = null
    /**
     * Kept so that a wrong-password reply writes its error into the same dialog and a success
     * closes it.
     */
    var passwordDialog: LoadingDialog? = null

    var pageScrollState: ScrollInfo? = ScrollInfo(0, 0)
    var secondaryScrollState: ScrollInfo? = ScrollInfo(0, 0)
    var tertiaryScrollState: ScrollInfo? = ScrollInfo(0, 0)
    val currentPath = MutableStateFlow("/")
    val selectPath = MutableStateFlow("/")
    val selectScrollPositions = mutableMapOf<String, ScrollInfo>()
    val scrollPositions = mutableMapOf<String, ScrollInfo>()

    /**
     * Starts at 1; opening a shared link from an intent sets it to 0.
     */
    val currentTab = MutableStateFlow(1)
    val searchQuery = MutableStateFlow<String?>(null)
    /**
     * Has no replay, so a reselection emitted while nothing collects is lost rather than delivered
     * later.
     */
    val reselectedTabs = MutableSharedFlow<UiState>()
    val reselectedTabEvents = reselectedTabs.asSharedFlow()

    fun postReselectedTab(tab: UiState) {
        // Emitting inside viewModelScope keeps the caller from suspending while collectors are
        // busy.
        viewModelScope.launch {
            reselectedTabs.emit(tab)
        }
    }
    var showLoading = true
    /** True while a web page opened from a tab is shown; cleared when it is left with Back. */
    var isWebViewOpened = false
    /**
     * Starts true; while false, a shared link from an intent does not pop the back stack first.
     */
    var isControllerReady = true

    val linkResultState = MutableStateFlow<ConsumableEvent<AlbumState?>>(ConsumableEvent(null))
    val linkResultFlow = linkResultState.asStateFlow()

    /** Photos events for the photos home screen; it takes only the dismiss signal. */
    val photosEvents = MutableStateFlow<ConsumableEvent<PhotosEvent>>(ConsumableEvent(null))

    /**
     * Opens, once, the destination that selectTab queued (pendingRequestCount, with savedState as
     * its arguments) in the controller of the tab now shown. Another tab's controller, which knows
     * neither the action nor the destination, leaves it queued.
     */
    fun doPendingNestedNavDestination(controller: NavController) {
        val destId = pendingRequestCount
        // Accepts either an action of the current destination or any node of the graph, because
        // navigate takes both kinds of id.
        if (destId != 0 && (controller.currentDestination?.getAction(destId) != null || controller.graph.findNode(destId) != null)) {
            val args = savedState
            // The queue is cleared before navigate, so the destination opens at most once even if
            // navigate throws.
            pendingRequestCount = 0
            savedState = null
            controller.navigate(destId, args)
        }
    }

    override fun onCleared() {
        linkObserver?.dispose()
    }

    fun fetchAndOpenSharedAlbum(activity: Activity, shareId: String, password: String? = null, isFirstExpectLink: Boolean = false) {
        // A repeated call replaces the earlier request, so only the newest result reaches the
        // dialogs.
        linkObserver?.dispose()
        // Only a first attempt shows the progress dialog and closes an old password dialog; later
        // attempts leave the password dialog open.
        if (isFirstExpectLink) {
            passwordDialog?.dismiss()
            showProgressDialog(activity, getString2(R.string.l_notification_gettingLink, null), true)
        }
        val sharedLinks = PhotoManager.sharedLinks
        // .single yields one result or one error, and observeOn runs both callbacks on the main
        // thread, where the dialogs are handled.
        linkObserver = sharedLinks.openSharedLink(shareId, password)
            .single
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    if (App.instance.progressDialog?.isShowing == true) {
                        // The app-wide progress dialog is closed and cleared only when it is
                        // showing.
                        App.instance.progressDialog?.dismiss()
                        App.instance.progressDialog = null
                    }
                    when (it) {
                        is PasswordRequiredException,
                        -> {
                            // The new dialog replaces passwordDialog, so a later
                            // WrongPasswordException writes into it.
                            passwordDialog = showPasswordDialog(
                                activity,
                                null,
                                getString2(R.string.l_common_enterPasswordField, null),
                                R.string.l_common_passwordProtection,
                                R.string.a_common_openLink,
                                R.string.a_common_close,
                                true,
                                false,
                                DialogInputListener(this, activity, shareId),
                            )
                        }
                        is WrongPasswordException,
                        -> {
                            // Shows the error line, selects the typed password and ends the
                            // dialog's loading state.
                            passwordDialog?.let { dialog ->
                                val status = getString2(R.string.l_notification_incorrectPassword, null)
                                val statusText = dialog.statusText
                                statusText.setVisibleOrGone(true)
                                statusText.text = status
                            }
                            passwordDialog?.inputField?.selectAll()
                            passwordDialog?.setLoading(false)
                        }
                        is SharedLinkExpiredException,
                        -> {
                            showNotFoundDialog(R.string.l_common_linkExpiredMessage, activity)
                        }
                        is NotInTheCollaboratorListException,
                        -> {
                            showNotFoundDialog(R.string.l_common_noAccessTitle, activity)
                        }
                        is AlbumNotFoundException,
                        -> {
                            // A missing album shows the same expired-link message as an expired
                            // link.
                            showNotFoundDialog(R.string.l_common_linkExpiredMessage, activity)
                        }
                        else -> {
                            // Any other error shows the generic message when the network is up,
                            // and the offline error otherwise.
                            if (ApiClient.isNetworkAvailable()) showNotFoundDialog(R.string.l_notification_smthGoingWrong, activity)
                            else showOfflineError(activity)
                        }
                    }
                },
                onSuccess = {
                    if (App.instance.progressDialog?.isShowing == true) {
                        App.instance.progressDialog?.dismiss()
                        App.instance.progressDialog = null
                    }
                    passwordDialog?.dismiss()
                    linkResultState.value = ConsumableEvent(AlbumState.Selected(it))
                },
            )
    }

    companion object {
        /**
         * Inflates the not-found layout, shows it, sets its message text from title and makes the
         * close icon dismiss it. A view that is not found is skipped.
         */
        fun showNotFoundDialog(
            @StringRes title: Int,
            activity: Activity,
        ) {
            val dialogView = activity.layoutInflater.inflate(R.layout.dialog_not_found_error, null)
            val dialog = showViewDialog(activity, dialogView, null)
            dialogView.findViewById<AppCompatTextView>(com.evsatro.cloudikefiles.R.id.message)?.text = getString2(title, null)
            dialogView.findViewById<AppCompatImageView>(R.id.close)?.setOnClickListener { dialog?.dismiss() }
        }
    }
}
