/*
 * Hosts a Dropbox account-linking web page whose URL, title, theme and cookie options come from
 * the navigation arguments. Each URL goes through the override handler. When a URL starts with the
 * redirect_uri and carries code and state, a coroutine sends them to linkDropboxAccount and then
 * leaves the screen.
 */
package com.evsatro.evsatro.ui.more.import_

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import app.accounts.DropboxWebViewFragmentArgs
import com.evsatro.evsatro.App
import com.evsatro.evsatro.rest.getRestApi
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.BaseWebViewFragment
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R

class DropboxWebViewFragment : BaseWebViewFragment() {
    companion object {
        const val DEFAULT_INT = 0
    }

    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    private val args: DropboxWebViewFragmentArgs by navArgs()
    /**
     * Parsed once, on first use, from the redirect_uri query parameter of the start URL; empty
     * when that parameter is missing.
     */
    private val redirectUrl: String by lazy {
        val uri = Uri.parse(args.url)
        uri.getQueryParameter("redirect_uri").orEmpty()
    }


    override fun shouldSkipForceDark(): Boolean {
        return args.alwaysLightTheme
    }

    override fun shouldSetTokenCookie(): Boolean = args.authByCookie

    /**
     * Returns false for every URL; the linking work runs in a coroutine instead of changing the
     * return value.
     */
    private val onShouldOverrideUrlLoadingListener = { _: WebView?, url: String? ->
        val uri = Uri.parse(url)
        val paramNames = uri.queryParameterNames
        logVerbose(TAG, "onShouldOverrideUrlLoading, paramNames = $paramNames")
        if (url?.startsWith(redirectUrl) == true && paramNames.contains("code") && paramNames.contains("state")) {
            // The block suspends while the fragment is below the started state and resumes when it
            // is started again.
            lifecycleScope.launchWhenStarted {
                try {
                    showErrorDialog(getString(R.string.l_notification_adding), true)

                    val result = getRestApi().linkDropboxAccount(
                        args.cookie,
                        Prefs.getToken()!!,
                        Prefs.getUserId().toString(),
                        uri.getQueryParameter("code")!!,
                        uri.getQueryParameter("state")!!
                    )
                    logVerbose(TAG, "result = $result")
                } catch (ex: Exception) {
                    App.logException(ex, "linkDropboxAccount")
                } finally {
                    // Runs after success and after any caught exception, so every matching
                    // redirect ends by leaving the screen.
                    hideProgressDialog()
                    navigateBackSafely()
                }
            }
        }
        false
    }


    override fun getUrlOverrideHandler(): ((WebView?, String?) -> Boolean) {
        return onShouldOverrideUrlLoadingListener
    }

    override fun getTitle(): String = args.title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = args.url
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Returns null without storing anything when the view or id is missing, so a later call looks
     * again; a found view stays cached until clearCache.
     */
    fun findViewCached(id: Int): View? = viewCache.getOrPut(id) {
        view?.findViewById<View>(id) ?: return null
    }

    override fun clearCache() {
        viewCache.clear()
    }


}
