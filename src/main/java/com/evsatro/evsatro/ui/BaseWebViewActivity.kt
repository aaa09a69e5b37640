package com.evsatro.evsatro.ui

import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.annotation.CallSuper
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.ApiClient
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.utils.isDarkTheme
import com.evsatro.evsatro.ui.view.UiModeCareWebView
import com.telkomsigma.mobilecloudbisnis.R
import javax.net.ssl.SSLException
import app.ui.shared.NetworkLiveData

abstract class BaseWebViewActivity : ActivityBase() {
    open val loadingOnStart = true
    private val initialUrl: String = ""
    val connectivityLiveData by lazy { NetworkLiveData() }
    private val cachedViews = mutableMapOf<Int, View?>()
    /**
     * Only found views are cached, so a missing id is looked up again on each call.
     */
    open fun findCachedView(id: Int): View? = cachedViews[id] ?: findViewById<View>(id)?.also { cachedViews[id] = it }
    /**
     * The state stays NO_CONNECTION until onCreate or a subclass changes it.
     */
    @set:JvmName("assignUiState")
    var uiState = UiState.NO_CONNECTION
    enum class UiState {
        LOADED, LOADING, NO_CONNECTION,
    }

    /**
     * Called at the end of [onCreate].
     * If returns `true`, [UiState.LOADING] is set when the network is available, otherwise [UiState.NO_CONNECTION]
     */
    open fun isLoadingOnStart() = loadingOnStart

    /**
     * If overridden, called in [WebViewClient.onPageFinished] callback.
     * After calling that listener, [UiState.LOADED] is set if [uiState] is still [UiState.LOADING]
     * and the page has been loaded completely.
     */
    open fun getPageFinishedCallback(): ((view: WebView?, url: String?) -> Unit)? = null

    /**
     * Url of the Web page of this screen.
     */
    open fun getInitialUrl(): String = initialUrl

    /**
     * If overridden, called when onSslError occurs in [WebViewClient.onReceivedSslError] callback.
     * If listener returns `false` or is not set, the default handling of the error is applied.
     */
    open fun getSslErrorCallback(): ((view: WebView?, handler: SslErrorHandler?, error: SslError?) -> Boolean)? = null

    /**
     * If overridden, its result is returned from [WebViewClient.shouldOverrideUrlLoading]:
     * 1) if listener returns `true`, then the action had been stopped;
     * 2) if listener returns`false`, then [WebView] starts loading new page.
     */
    open fun getUrlOverrideCallback(): ((view: WebView?, url: String?) -> Boolean)? = null

    fun setLoadingState() {
        setUiState(UiState.LOADING)
    }

    fun setUiState(state: UiState) {
        // LiveData.observe must run on the main thread, and WebViewClient callbacks call this
        // method. UiStateUpdater shows the views of the state, loads the page on a change into
        // LOADING and, in NO_CONNECTION, waits for the network to come back.
        runOnUiThread(UiStateUpdater(state, this))
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before any findCachedView call below.
        setContentView(R.layout.webview_base_layout)

        // Resizing the layout when the keyboard is shown
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Matching the Web View's dark mode to the app theme
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            (findCachedView(R.id.webView) as UiModeCareWebView).settings.apply {
                // Force dark follows the app theme as it is at creation time.
                WebSettingsCompat.setForceDark(
                    this,
                    if (this@BaseWebViewActivity.isDarkTheme()) WebSettingsCompat.FORCE_DARK_ON
                    else WebSettingsCompat.FORCE_DARK_OFF
                )
            }
        }

        // Applying system window insets to the root view
        (findCachedView(R.id.root_view) as FrameLayout).apply { fitsSystemWindows = true }

        (findCachedView(R.id.webView) as UiModeCareWebView).apply {
            webViewClient = object : WebViewClient() {
                override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
                    super.onFormResubmission(view, dontResend, resend)
                    logVerbose(TAG, "WebViewClient: onFormResubmission: url=$resend")
                }

                override fun onLoadResource(view: WebView?, url: String?) {
                    super.onLoadResource(view, url)
                    logVerbose(TAG, "WebViewClient: onLoadResource: url=$url")
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    getPageFinishedCallback()?.invoke(view, url)
                    // Without a view the progress is -1, which is treated the same as a finished
                    // load.
                    val progress = view?.progress ?: -1
                    logVerbose(TAG, "WebViewClient: onPageFinished progress=$progress")
                    // onPageFinished can fire before progress reaches 100. Only a complete or
                    // unknown progress moves LOADING to LOADED.
                    if (uiState == UiState.LOADING && (progress < 0 || progress == 100))
                        setUiState(UiState.LOADED)
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    logError(TAG, "WebViewClient: onReceivedError " +
                            "description = ${error?.description} " +
                            "errorCode=${error?.errorCode}",
                        null
                    )
                    updateStateFromConnectivity(this@BaseWebViewActivity)
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    logError(TAG, "WebViewClient: onReceivedHttpError", null)
                    updateStateFromConnectivity(this@BaseWebViewActivity)
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    App.logException(
                        SSLException(error.toString()),
                        "WebViewClient: onReceivedSslError",
                        report = true
                    )
                    // Only a callback that returns true skips the default handling. A null or
                    // false result falls through to super.
                    if (getSslErrorCallback()?.invoke(view, handler, error) != true)
                        super.onReceivedSslError(view, handler, error)
                    updateStateFromConnectivity(this@BaseWebViewActivity)
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    logVerbose(TAG, "WebViewClient: shouldOverrideUrlLoading WebResourceRequest:$request")
                    return super.shouldOverrideUrlLoading(view, request)
                }

                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    logVerbose(TAG, "WebViewClient: shouldOverrideUrlLoading(url=$url)")
                    // Without a callback, the default WebViewClient decision is used.
                    return getUrlOverrideCallback()?.invoke(view, url)
                        ?: super.shouldOverrideUrlLoading(view, url)
                }
            }
        }

        // When loading on start is off, uiState stays NO_CONNECTION and no connectivity observer
        // is registered.
        if (isLoadingOnStart()) setUiState(if (ApiClient.isNetworkAvailable()) UiState.LOADING else UiState.NO_CONNECTION)
    }

    companion object {
        private const val TAG = "WebViewActivity"

        // Shows the no-connection state when the network is lost, otherwise the loaded state
        fun updateStateFromConnectivity(activity: BaseWebViewActivity) {
            // For example, an error while offline in LOADING gives NO_CONNECTION, and an error
            // while online gives LOADED.
            if (!ApiClient.isNetworkAvailable()) {
                if (activity.uiState != UiState.NO_CONNECTION) activity.setUiState(UiState.NO_CONNECTION)
            } else activity.setUiState(UiState.LOADED)
        }
    }
}
