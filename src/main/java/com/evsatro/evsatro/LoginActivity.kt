/*
 * Runs a sign-in flow inside a WebView. On resume, the activity asks the cloud API (on the IO
 * dispatcher) for a sign-in URL and a callback prefix, and stores both in ConnectionManager;
 * getInitialUrl then hands that URL to the base activity. Intercepted navigations send sms: links
 * to the system, and a URL that starts with the stored callback prefix and carries a non-blank
 * token starts verification, which opens the connection and restarts into the navigation activity.
 * The flags authState, authStartedAt, authVerifying, cloudStarted and callbackHandled are shared
 * by lifecycle callbacks, WebView lambdas and companion helpers to suppress duplicate requests,
 * verifications and launches. Any failure shows a single retry dialog that restarts the flow.
 */
package com.evsatro.evsatro

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.SystemClock
import android.util.Pair
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import com.evsatro.evsatro.analytics.AnalyticsTracker
import app.callbacks.DialogCallbackAdapter
import app.callbacks.FindResultListener
import app.callbacks.ViewFocusTouchListener
import com.evsatro.evsatro.analytics.BaseAnalyticsManager
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.DeviceInfo
import com.evsatro.evsatro.tool.HttpException
import com.evsatro.evsatro.tool.getColor
import com.evsatro.evsatro.tool.getFormattedString
import com.evsatro.evsatro.tool.getString as getString2
import com.evsatro.evsatro.tool.errors.WhiteListException
import com.evsatro.evsatro.ui.BaseWebViewActivity
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.utils.restartToNavActivity
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.UiModeCareWebView
import com.evsatro.evsatro.work.CloudApi
import com.evsatro.cloudikelog.Logger
import com.telkomsigma.mobilecloudbisnis.R
import app.connection.ConnectionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : BaseWebViewActivity() {

    private val viewCache = LinkedHashMap<Int, View>()

    /**
     * URL of the last finished page, saved in instance state so that a recreated activity reopens
     * that page instead of the sign-in URL.
     */
    private var currentUrl: String? = null
    private var activeDialog: AlertDialog? = null
    /**
     * Uptime in milliseconds at which a sign-in URL was last obtained; onResume compares against
     * it to expire an authorization after 60 seconds.
     */
    private var authStartedAt = 0L
    /**
     * Set once verification succeeds; after that, later callback URLs are swallowed so the next
     * activity is not started twice.
     */
    private var cloudStarted = false
    /**
     * True while a verification coroutine is running; it is cleared on failure so that a retried
     * sign-in can verify again.
     */
    private var authVerifying = false
    /**
     * Cleared on every finished page and set when a callback is intercepted, so a repeated
     * navigation to the callback from the same page is consumed without verifying again.
     */
    var callbackHandled = false

    /**
     * stateReady tells onResume to fetch a fresh sign-in URL; stateAuthorizing means a URL was
     * obtained and is still considered current.
     */
    private val stateReady = 1
    private val stateAuthorizing = 2
    private var authState = stateReady

    /**
     * Records the finished URL, resets the callback guard, and starts an asynchronous search of
     * the page text for "502 Bad Gateway", with the page URL passed to the find listener.
     */
    private val onPageFinished: (WebView?, String?) -> Unit = { _, url ->
        currentUrl = url
        callbackHandled = false
        (findCachedView(R.id.webView) as UiModeCareWebView?)?.setFindListener(FindResultListener(this, url ?: ""))
        (findCachedView(R.id.webView) as UiModeCareWebView?)?.findAllAsync("502 Bad Gateway")
    }

    /**
     * Returning true consumes the navigation so the WebView does not load the URL itself; false
     * lets it load normally.
     */
    private val onShouldOverrideUrlLoading: (WebView?, String?) -> Boolean = { _, url ->
        Logger.main().v(TAG, "WebView: url=$url")
        if (url == null) {
            false
        } else if (url.startsWith("sms:")) {
            // The sms: URI is handed to whatever app handles ACTION_VIEW; if starting it throws,
            // the error is only logged and the navigation is still consumed.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                )
            } catch (ex: Exception) {
                Logger.main().e(TAG, "WebView: open url $url")
            }
            true
        } else if (handleAuthCallback(this, url, callbackHandled)) {
            callbackHandled = true
            true
        } else {
            false
        }
    }

    private val onReceivedSslError: (WebView?, SslErrorHandler?, SslError?) -> Boolean = { _, _, _ ->
        false
    }

    /**
     * The finished page shows "502 Bad Gateway": the sign-in page could not be reached, so a new
     * authorization is offered through the retry dialog.
     */
    fun onMatchesFound() {
        showRetryDialog(this, getString(R.string.l_notification_smthGoingWrong)) {
            // The state is reset first, so a later onResume without a retry would also request a
            // new URL.
            authState = stateReady
            startAuth()
        }
    }

    override val isPinCheckEnabled = false
    override fun isLoadingOnStart(): Boolean = false

    /**
     * Memoizes findViewById by id; a null result is not cached, so a view that is missing now is
     * looked up again on the next call.
     */
    override fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun getPageFinishedCallback(): (WebView?, String?) -> Unit = onPageFinished

    override fun getSslErrorCallback(): (WebView?, SslErrorHandler?, SslError?) -> Boolean = onReceivedSslError

    override fun getUrlOverrideCallback(): (WebView?, String?) -> Boolean = onShouldOverrideUrlLoading

    override fun getInitialUrl(): String {
        // A URL restored after recreation takes precedence; otherwise the sign-in URL stored by
        // startAuth is used.
        return currentUrl ?: ConnectionManager.getOAuthUrl()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must match the one written in onSaveInstanceState.
        currentUrl = savedInstanceState?.getString("saved_url", null)
        supportActionBar?.hide()
        val indicator = findCachedView(R.id.update_indicator) as LinearLayoutCompat?
        if (indicator != null) indicator.setVisibleOrGone(true)
        // The loading text and indicator are shown at once, before any sign-in URL exists; the
        // WebView is then set to keep no form data or passwords, with JavaScript and DOM storage
        // enabled.
        val updText = findCachedView(R.id.progress_text) as AppCompatTextView?
        updText?.text = getString(R.string.l_common_loading)
        (findCachedView(R.id.webView) as UiModeCareWebView?)?.settings?.saveFormData = false
        (findCachedView(R.id.webView) as UiModeCareWebView?)?.settings?.savePassword = false
        (findCachedView(R.id.webView) as UiModeCareWebView?)?.clearFormData()
        (findCachedView(R.id.webView) as UiModeCareWebView?)?.settings?.javaScriptEnabled = true
        (findCachedView(R.id.webView) as UiModeCareWebView?)?.settings?.domStorageEnabled = true
        (findCachedView(R.id.webView) as UiModeCareWebView?)?.requestFocus(View.FOCUS_DOWN)
        (findCachedView(R.id.webView) as UiModeCareWebView?)?.setOnTouchListener(ViewFocusTouchListener())
    }

    override fun onResume() {
        super.onResume()
        // An authorization page older than a minute is requested again
        if (SystemClock.elapsedRealtime() - authStartedAt > 60000) {
            authState = stateReady
        }
        // Example: if the URL was obtained at 10 000 ms and the activity resumes at 75 000 ms, the
        // difference of 65 000 exceeds 60 000, so a new URL is requested; a resume at 50 000 ms
        // (difference 40 000) keeps stateAuthorizing and requests nothing.
        if (authState == stateReady) startAuth()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("saved_url", currentUrl)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity.
        activeDialog?.dismiss()
        activeDialog = null
        super.onDestroy()
    }

    /**
     * Resets the status text to loading, then fetches a sign-in URL and callback prefix off the
     * main thread; on success it records the time, switches to stateAuthorizing and enters the
     * loading state.
     */
    private fun startAuth() {
        val updText = findCachedView(R.id.progress_text) as AppCompatTextView?
        updText?.text = getString(R.string.l_common_loading)
        (findCachedView(R.id.progress_text) as AppCompatTextView).setTextColor(
            getColor(
                R.color.ink_normal,
                this
            )
        )
        // Launched in lifecycleScope, so the request is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // Wait while the current api instance is busy
                    try {
                        // Polls every 100 ms while an API instance exists and reports connected;
                        // an exception thrown while checking ends the wait silently.
                        while (ConnectionManager.getCloudApi() != null &&
                            ConnectionManager.connected
                        ) {
                            SystemClock.sleep(100)
                        }
                    } catch (ignored: Exception) {
                    }
                    if (ConnectionManager.getCloudApi() == null) {
                        // Reuses the shared CloudApi.instance, or creates one and registers it, so
                        // only one instance exists.
                        ConnectionManager.cloudApi = CloudApi.instance ?: CloudApi().also { CloudApi.instance = it }
                    }
                    val cloudApi = ConnectionManager.getCloudApi()
                    var result: Pair<String, String>? = null
                    val params = HashMap<String, String?>()
                    params["client_id"] = "YOUR_CLIENT_ID"
                    params["permanent_auth"] = 1.toString()
                    val description: String? = null
                    // Because description is null here, DeviceInfo.description is always the value
                    // sent.
                    params["device_description"] =
                        if (CommonUtils.isNullOrBlank(description)) DeviceInfo.description else description
                    // An HttpException propagates to the outer catch, which shows the retry
                    // dialog.
                    val json = try {
                        cloudApi.requestJson(CloudApi.COMMAND.SSO_OAUTH_URL, params, false)
                    } catch (e: HttpException) {
                        throw e
                    }
                    val token = CommonUtils.jsonToMap(json)["url"]
                    val callback = CommonUtils.jsonToMap(json)["callback_url"]
                    // Both the url and callback_url entries must be present; if either is missing,
                    // result stays null and nothing is stored.
                    if (token != null && callback != null) result = Pair(token, callback)
                    result?.let {
                        // The preferred language is appended as a query parameter, so "/auth?x=1"
                        // becomes "/auth?x=1&lang=L", where L is the formatted language string.
                        ConnectionManager.setOAuthUrl(
                            Uri.parse(it.first)
                                .buildUpon()
                                .appendQueryParameter(
                                    "lang",
                                    getFormattedString(R.string.l_common_preferredLanguage)
                                )
                                .build()
                                .toString()
                        )
                        ConnectionManager.setCallbackUrl(it.second)
                    }
                    result
                }
                // A null result shows no dialog and leaves stateReady, so the next onResume tries
                // again.
                if (result != null) {
                    authStartedAt = SystemClock.elapsedRealtime()
                    authState = stateAuthorizing
                    (findCachedView(R.id.webView) as UiModeCareWebView?)?.clearCache(true)
                    setLoadingState()
                    (findCachedView(R.id.webView) as UiModeCareWebView?)?.settings?.savePassword =
                        false
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is not reported as a failure or answered
                // with a dialog.
                throw e
            } catch (e: Throwable) {
                // Any other failure offers a retry that calls startAuth directly, without touching
                // authState.
                showRetryDialog(
                    this@LoginActivity,
                    getString(R.string.l_notification_disabledInternetConnection),
                    this@LoginActivity::startAuth
                )
                App.logException(e, "startAuth", report = true)
            }
        }
    }

    companion object {

        private const val TAG = "LoginActivity"

        const val INITIAL_STATE = 0

        /**
         * Returns true for any URL that starts with the stored callback prefix and has a non-blank
         * token query parameter, even when verification is skipped, so the WebView never loads the
         * callback page. The guards apply in order: already handled on this page, a verification
         * in progress, then cloud already started; only if all three pass does verification begin.
         */
        fun handleAuthCallback(
            activity: LoginActivity,
            url: String?,
            callbackHandled: Boolean
        ): Boolean {
            val uri = Uri.parse(url)
            if (url != null) {
                val callbackUrl = ConnectionManager.getCallbackUrl()
                // A blank or missing callback prefix disables interception, so no URL can match
                // before startAuth has stored one.
                if (!CommonUtils.isNullOrBlank(callbackUrl) && url.startsWith(callbackUrl)) {
                    val callbackParameter = uri.getQueryParameter("token")
                    if (!CommonUtils.isNullOrBlank(callbackParameter)) {
                        if (callbackHandled) return true
                        if (activity.authVerifying) {
                            Logger.main().e(TAG, "Prevent duplicate call verifyAuth")
                            return true
                        }
                        if (activity.cloudStarted) {
                            Logger.main().e(TAG, "Prevent show duplicate activity!")
                            return true
                        }
                        verifyAuthorization(activity, callbackParameter)
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Sets authVerifying before any asynchronous work so that concurrent callbacks are
         * rejected, switches the indicator to authorization text, opens the connection with the
         * token on IO, and on success marks cloudStarted and moves on to startCloud.
         */
        private fun verifyAuthorization(activity: LoginActivity, callbackParameter: String?) {
            Logger.main().v(TAG, "Verify auth!")
            activity.authVerifying = true
            val indicator = activity.findCachedView(R.id.update_indicator) as LinearLayoutCompat?
            if (indicator != null) indicator.setVisibleOrGone(true)
            val updText = activity.findCachedView(R.id.progress_text) as AppCompatTextView?
            updText?.text = activity.getString(R.string.l_common_authorizationProgress)
            (activity.findCachedView(R.id.progress_text) as AppCompatTextView).setTextColor(
                getColor(
                    R.color.white,
                    activity
                )
            )
            activity.lifecycleScope.launch {
                try {
                    if (callbackParameter == null) return@launch
                    withContext(Dispatchers.IO) {
                        ConnectionManager.ConnectionLifecycle.openTry(callbackParameter)
                    }
                    activity.cloudStarted = true
                    startCloud(activity)
                } catch (e: WhiteListException) {
                    Logger.main().e(TAG, "Error", e)
                    activity.authVerifying = false
                    showRetryDialog(activity, activity.getString(R.string.l_login_phoneDenied)) {
                        activity.authState = activity.stateReady
                        activity.startAuth()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    activity.authVerifying = false
                    showRetryDialog(
                        activity, getString2(
                            R.string.l_common_atLoginError, null
                        )
                    ) {
                        activity.authState = activity.stateReady
                        activity.startAuth()
                    }
                    App.logException(e, "verifyAuthorization", report = true)
                }
            }
        }

        /**
         * Keeps at most one retry dialog: a dialog that is showing is dismissed before the new one
         * is stored in activeDialog, which onDestroy later dismisses.
         */
        private fun showRetryDialog(
            activity: LoginActivity,
            message: String,
            onRetry: () -> Unit
        ) {
            val dlg = activity.activeDialog
            if (dlg != null && dlg.isShowing) {
                activity.activeDialog!!.dismiss()
                activity.activeDialog = null
            }
            activity.activeDialog = Dialogs.showMessageDialog(
                activity, message,
                null,
                R.string.a_common_retry,
                0,
                DialogCallbackAdapter(onRetry, activity)
            )
        }

        /**
         * Logs the login event and login_status property, then restarts into the navigation
         * activity, passing true.
         */
        private fun startCloud(activity: LoginActivity) {
            Logger.main().v(TAG, "Start cloud")
            activity.cloudStarted = true
            val analytics: BaseAnalyticsManager = AnalyticsTracker
            analytics.logEvent(null, "login")
            analytics.setUserProperty("login_status", CommonUtils.boolToString(true))
            activity.restartToNavActivity(true)
        }
    }
}
