/*
 * The screen's state comes from load, which fetches the Google and Dropbox account lists (each
 * only when enabled in Prefs) and all import tasks, then rebuilds the adapter's rows. Every
 * action, the sign-in result included, goes through request. request needs a stored token and user
 * id, runs the API call, shows an error toast on failure and reloads while the view exists. load
 * also runs on each onResume.
 */
package com.evsatro.evsatro.ui.more.import_

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.accounts.LinkedAccountInfo
import app.accounts.LinkedAccountsAdapter
import app.callbacks.ClickHandler2
import com.evsatro.evsatro.rest.getRestApi
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.cleaner.CleanerClickListener
import com.evsatro.evsatro.ui.cleaner.FragmentClickListener
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.launch
import p8.GoogleAuthClient

/**
 * Import from other clouds: the user's linked Google Drive and Dropbox accounts with their import
 * tasks. Linking goes through Google sign-in or the Dropbox page (DropboxWebViewFragment); each
 * linked account can be imported into the user's files, its running import cancelled, or the
 * account removed.
 */
class ImportFragment : BaseFragment() {

    override val toolbarLayoutRes: Int = R.layout.toolbar_title_back
    override val stubLayoutRes: Int = R.layout.fragment_import
    override val navStateFlag: Boolean? get() = false

    /** The Dropbox authorize page and the session cookie it is opened with; set once loaded. */
    var dropboxAuthUrl: String? = null
    /**
     * Both are set by load and stay null until a load gets that far; dropboxAuthUrl stays null
     * when Dropbox import is off or the response has no authorize link.
     */
    var dropboxCookie: String? = null

    /** The state of the Google authorize link, sent back with the sign-in's code. */
    private var googleState: String? = null

    /**
     * lazy defers building the client until first use, because requireContext and getString need
     * an attached fragment; it asks for read-only Drive access and a server auth code for the web
     * client id.
     */
    val googleSignInClient = lazy {
        GoogleAuthClient(
            requireContext(),
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Scope(DRIVE_READONLY))
                .requestServerAuthCode(getString(R.string.google__auth__web__client__id))
                .build()
        )
    }

    /**
     * Registered during construction, as the Activity Result API requires. The returned server
     * auth code is linked together with googleState; if either is missing, nothing is sent and the
     * list is not reloaded.
     */
    val googleSignInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val code = GoogleAuthClient.getServerAuthCode(it.data)
        val state = googleState
        if (code != null && state != null) {
            request("linkGoogleAccount") { token, userId -> getRestApi().linkGoogleAccount(token, userId, code, state) }
        }
    }

    /**
     * Account ids from the rows go straight to the API; the cancel and import handlers ignore the
     * second argument.
     */
    private val adapter = LinkedAccountsAdapter(
        onCancelClick = { accountId, _ -> cancelImport(accountId) },
        onImportClick = { accountId, _ ->
            request("createImportTask") { token, userId -> getRestApi().createImportTask(token, userId, accountId) }
        },
        onRemoveClick = { accountId ->
            request("deleteLinkedAccount") { token, userId -> getRestApi().deleteLinkedAccount(token, userId, accountId) }
        },
    )

    private fun cancelImport(accountId: String) {
        // The task to cancel is the one that load attached to the row; a row with no import task,
        // or an unknown account id, sends nothing.
        val taskId = adapter.accounts?.firstOrNull { it.accountId == accountId }?.importTaskId ?: return
        request("cancelImportTask") { token, userId -> getRestApi().cancelImportTask(token, true, userId, taskId) }
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.l_importTitle)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener(CleanerClickListener(this, 8))
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.import_accounts).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        // Each add button is hidden when its import is disabled, and load skips that service's
        // accounts too, so it shows no rows.
        view.findViewById<View>(R.id.import_add_google).setVisibleOrGone(Prefs.enableGoogleImport)
        view.findViewById<View>(R.id.import_add_google).setOnClickListener(ClickHandler2(this, 12))
        view.findViewById<View>(R.id.import_add_dropbox).setVisibleOrGone(Prefs.enableDropboxImport)
        view.findViewById<View>(R.id.import_add_dropbox).setOnClickListener(FragmentClickListener(14, this))
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the Dropbox page or from sign-in shows the account just linked.
        load()
    }

    /** Runs one request of the import API for the signed-in user, then shows the accounts again. */
    private fun request(name: String, call: suspend (token: String, userId: String) -> Any?) {
        // Without a stored token or user id the call is skipped silently, with no toast and no
        // reload.
        val token = Prefs.getToken() ?: return
        val userId = Prefs.getUserId()?.toString() ?: return
        // The fragment's scope, not the view's, lets the request finish after the view is gone;
        // the view check then skips load, whose viewLifecycleOwner would throw without a view.
        lifecycleScope.launch {
            try {
                call(token, userId)
            } catch (e: Exception) {
                logError(TAG, "$name failed", e)
                activity?.let { Toasts.showError(it) }
            }
            // The list is reloaded after a failure as well as after a success.
            if (view != null) load()
        }
    }

    private fun load() {
        val token = Prefs.getToken() ?: return
        val userId = Prefs.getUserId()?.toString() ?: return
        // Tied to the view's lifecycle, so a load still running when the view is destroyed is
        // cancelled.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val api = getRestApi()
                val google = if (Prefs.enableGoogleImport) api.getGoogleAccount(token, userId).body() else null
                val dropbox = if (Prefs.enableDropboxImport) api.getDropboxAccount(token, userId).body() else null
                // The state is the authorize link's "state" query parameter; for example, an href
                // ending in "?state=abc" gives "abc". Without a link it becomes null, and a
                // sign-in result then links nothing.
                googleState = google?.links?.authUrl?.href?.let { Uri.parse(it).getQueryParameter("state") }
                dropboxAuthUrl = dropbox?.links?.authUrl?.href
                dropboxCookie = "token=$token"
                // A failure from here on, after the fields above were set, aborts the whole update
                // and leaves the previous rows shown.
                val tasks = api.getImportTasks(token, userId).embedded.importTasks
                adapter.accounts = listOfNotNull(google, dropbox).flatMap { it.embedded.linkedAccounts }.map { account ->
                    // An account shows its latest import; without one it can be imported.
                    val task = tasks.lastOrNull { it.accountId == account.accountId }
                    LinkedAccountInfo(
                        accountId = account.accountId,
                        name = account.name,
                        type = account.type,
                        importTaskId = task?.importTaskId,
                        state = task?.state ?: "not added",
                        sourcePath = task?.sourcePath,
                        destinationPath = task?.destinationPath.orEmpty(),
                        itemsCount = task?.itemsCount ?: 0,
                        itemsImported = task?.itemsImported ?: 0,
                        progress = task?.progress ?: 0,
                        resultCode = task?.result?.status ?: 0,
                    )
                }
                // The whole list is replaced, so every row is redrawn.
                adapter.notifyDataSetChanged()
            } catch (e: Exception) {
                // Load failures are only logged; unlike request, no toast is shown.
                logError(TAG, "loading linked accounts failed", e)
            }
        }
    }

    companion object {
        /**
         * The OAuth scope for read-only access to the user's Google Drive files.
         */
        private const val DRIVE_READONLY = "https://www.googleapis.com/auth/drive.readonly"
    }
}
