/*
 * Hosts a single web page inside a fragment and switches between the page, a loading indicator and
 * a no-connection view, based on a three-value UiState. Page loading starts in onViewReady when
 * url is non-blank, and setState performs the actual load on each move into LOADING. WebViewClient
 * callbacks feed errors into handleError and page completion into setState(LOADED). While the
 * state is NO_CONNECTION, a network observer moves it back to LOADING, which reloads the page.
 * Subclasses supply the url, title, optional token cookie, dark-mode opt-out and an optional URL
 * override handler.
 */
package com.evsatro.evsatro.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings.FORCE_DARK_OFF
import android.webkit.WebSettings.FORCE_DARK_ON
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.ApiClient
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.utils.isDarkTheme
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R


import kotlinx.android.synthetic.main.webview_base_layout.*

import app.ui.shared.NetworkLiveData

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import java.net.HttpCookie

import javax.net.ssl.SSLException

abstract class BaseWebViewFragment : BaseFragment() {

    /**
     * Nothing is loaded while this is null or blank; it is read again on every transition into
     * LOADING, so changing it before a reload changes the page fetched.
     */
    open var url: String? = null

    override val stubLayoutRes: Int = R.layout.webview_base_layout
    override val toolbarLayoutRes: Int = R.layout.toolbar_title_back
    override val navStateFlag: Boolean? get() = false
    open fun getTitle(): String? = null
    /**
     * When true, a cookie named token holding Prefs.getToken() is set for url before each load.
     */
    open fun shouldSetTokenCookie(): Boolean = false

    val viewModel: NavActivityVM by activityViewModels()

    override val backPressHandler: (() -> Unit)? get() = onBackPressedCallback
    /**
     * Clears the activity-scoped web view flag, then finishes the host activity unless it is a
     * NavActivity, which navigates back instead.
     */
    private val onBackPressedCallback: () -> Unit = {
        viewModel.isWebViewOpened = false
        if (activity !is NavActivity) activity?.finish()
        else navigateBackSafely()
    }

    private val connectivityLiveData by lazy { NetworkLiveData() }
    /**
     * Starts as NO_CONNECTION so that the first setState(LOADING) counts as a change and triggers
     * loadUrl.
     */
    private var state: UiState = UiState.NO_CONNECTION

    /**
     * A non-null result decides, for URLs that are not deep links, whether the WebView skips
     * loading them; returning null leaves the choice to the default client.
     */
    open fun getUrlOverrideHandler(): ((WebView?, String?) -> Boolean)? = null

    enum class UiState {
        LOADED, LOADING, NO_CONNECTION,
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text = getTitle()
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            onBackPressedCallback.invoke()
        }
    }

    open fun shouldSkipForceDark(): Boolean {
        return false
    }

    @SuppressLint("RequiresFeature")
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
        // Force dark follows the app theme rather than the system setting, and is skipped when a
        // subclass opts out or the WebView lacks the feature.
        if (!shouldSkipForceDark() && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            with(webView) {
                val type: Int = if (requireContext().isDarkTheme()) {
                    FORCE_DARK_ON
                } else {
                    FORCE_DARK_OFF
                }
                WebSettingsCompat.setForceDark(settings, type)
            }
        }
        bottomNavView.setVisibleOrGone(false)
        webView.settings.userAgentString = CommonUtils.getUserAgent()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // The superclass call keeps the default error handling, and handleError then picks
                // LOADED or NO_CONNECTION based on network availability.
                App.logException(SSLException(error.toString()), "WebViewClient: onReceivedSslError")
                super.onReceivedSslError(view, handler, error)
                handleError()
            }

            override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
                super.onFormResubmission(view, dontResend, resend)
                logVerbose(TAG, "WebViewClient: onFormResubmission: url=$resend")
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                val errorDetails = "description = ${error?.description} errorCode=${error?.errorCode}"
                logError(TAG, "WebViewClient: onReceivedError $errorDetails", null)
                handleError()
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                logError(TAG, "WebViewClient: onReceivedHttpError errorResponse = $errorResponse", null)
                handleError()
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                logVerbose(TAG, "WebViewClient: onPageFinished progress=${view?.progress ?: -1}")
                // Only a page in LOADING with progress 100 (or a negative progress, or a null
                // view) becomes LOADED; for example, a finish reported at progress 70 during a
                // redirect leaves the indicator showing.
                if (state == UiState.LOADING && (view == null || view.progress.let { it < 0 || it == 100 })) {
                    setState(UiState.LOADED)
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                logVerbose(TAG, "WebViewClient: shouldOverrideUrlLoading WebResourceRequest:${request?.url}")
                // The default implementation forwards the request URL as a string to the overload
                // below, so deep-link handling also applies to this path.
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                logVerbose(TAG, "WebViewClient: shouldOverrideUrlLoading(url=$url)")
                // Deep links are handed over to the operator's self-service app
                if (url?.startsWith("https://m.operator.example/touch/deeplink/") == true || url?.startsWith("vfss://app/MOBILEOPTIONS/") == true) {
                    try {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                        )
                    } catch (e: ActivityNotFoundException) {
                        // No app can handle the link, so the user is offered the store listing of
                        // the self-service app.
                        Dialogs.showMessageDialog(activity,
                            getString(R.string.l_subscriptions_pleaseInstallApp),
                            getString(R.string.l_subscriptions_appNotInstalled),
                            onDialogCallback = object : Dialogs.DialogCallback {
                              override fun onPositiveClick() {
                                try {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.vodafone.selfservis")
                                        )
                                    )
                                } catch (anfe: ActivityNotFoundException) {
                                    // Reached when no store app handles the market scheme, so the
                                    // web store page is opened instead.
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.vodafone.selfservis")
                                        )
                                    )
                                }
                              }

                              override fun onDismissed() {}
                            })
                    }
                    // Returning true stops the WebView from loading the link, whether or not an
                    // external app was started.
                    return true
                } else {
                    // When no subclass handler exists, or it returns null, the default client
                    // decides, which lets the WebView load the URL itself.
                    return getUrlOverrideHandler()?.invoke(view, url)
                        ?: super.shouldOverrideUrlLoading(view, url)
                }
            }
        }
        // Without a URL the fragment stays in NO_CONNECTION, so the no-connection view remains
        // visible.
        if (url?.isNotBlank() == true) {
            setState(UiState.LOADING)
        }
    }

    protected fun showLoading() {
        setState(UiState.LOADING)
    }

    protected open fun handleError(msg: String? = null, throwable: Throwable? = null) {
        // When the network is up, the error is logged and the page is shown anyway; only a missing
        // network shows the no-connection view.
        val newState = if (ApiClient.isNetworkAvailable()) {
            App.logException(throwable, msg)
            UiState.LOADED
        } else {
            UiState.NO_CONNECTION
        }
        setState(newState)
    }

    private fun setState(newState: UiState) {
        // Every state change waits until the fragment is at least STARTED, so view updates and
        // loads queued in the background run on return to the foreground.
        lifecycleScope.launchWhenStarted {
            logVerbose(TAG, "UiState: $newState")
            webView.setVisibleOrGone(newState == UiState.LOADED)
            no_connection.setVisibleOrGone(newState == UiState.NO_CONNECTION)
            update_indicator.setVisibleOrGone(newState == UiState.LOADING)
            // A load happens only on a real change into LOADING, so repeated showLoading calls
            // while already loading do not restart the page.
            if (state != newState && newState == UiState.LOADING && url?.isNotBlank() == true) {
                if (shouldSetTokenCookie()) {
                    val siteUrl = url!!
                    val cookieValue = Prefs.getToken()
                    val cookie = HttpCookie("token", cookieValue)
                    // Version 0 makes HttpCookie.toString produce the plain token=value form that
                    // CookieManager.setCookie expects.
                    cookie.version = 0
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.setAcceptCookie(true)
                    cookieManager.setCookie(siteUrl, cookie.toString())
                    // Third-party cookies are enabled on this WebView so that embedded content can
                    // also send cookies.
                    cookieManager.setAcceptThirdPartyCookies(webView, true)
                    cookieManager.flush()
                }
                webView.loadUrl(url!!)
            }
            // The new state is recorded only after the load check, because that check compares it
            // with the previous state.
            state = newState
            if (newState == UiState.NO_CONNECTION) {
                webView.stopLoading()
                // Reload once the connection comes back, then stop listening
                connectivityLiveData.observe(viewLifecycleOwner) { connected ->
                    logVerbose(TAG, if (!connected) "disconnected" else "connected")
                    if (connected && state == UiState.NO_CONNECTION) {
                        setState(UiState.LOADING)
                        connectivityLiveData.removeObservers(viewLifecycleOwner)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resets the resize mode set in onViewReady so that it does not persist into the next
        // screen in the host activity.
        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_NOTHING)
    }
}
