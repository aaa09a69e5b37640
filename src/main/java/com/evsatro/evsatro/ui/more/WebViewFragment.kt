/*
 * Shows a web page whose URL, title, dark-theme opt-out and cookie choice come from navigation
 * arguments. It gives the base web view a link handler that sends URLs matching stored prefixes to
 * another app.
 */
package com.evsatro.evsatro.ui.more

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import androidx.navigation.fragment.navArgs
import com.evsatro.evsatro.ui.BaseWebViewFragment
import com.evsatro.evsatro.work.Prefs
import app.navargs.WebViewFragmentArgs

class WebViewFragment : BaseWebViewFragment() {
    private val args: WebViewFragmentArgs by navArgs()

    override fun getTitle() = args.title

    /**
     * Set after the first external launch. From then on, every link in this fragment instance
     * loads inside the web view, external or not.
     */
    private var externalUrlOpened: Boolean = false

    override fun getUrlOverrideHandler(): ((WebView?, String?) -> Boolean)? = onShouldOverrideUrlLoading

    override fun shouldSkipForceDark() = args.alwaysLightTheme

    override fun shouldSetTokenCookie(): Boolean =  args.authByCookie

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the base fragment's url from the arguments when the fragment is created.
        url = args.url
    }

    // Opens a URL matching one of the stored external prefixes outside the app, only once.
    val onShouldOverrideUrlLoading: (webView: WebView?, requestUrl: String?) -> Boolean = { _, url ->
        val externalUrls = Prefs.preferences.getStringSet("external_urls", null)
        var externalUrl = false
        externalUrls?.forEach {
            // This is a plain prefix match, so the prefix "ab" matches the URL "abc". A null URL
            // never matches, and a missing set means nothing matches.
            if (url != null && url.startsWith(it)) {
                externalUrl = true
            }
        }

        if (!externalUrlOpened && externalUrl) {
            externalUrlOpened =  true
            context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

            // Returning true tells WebView the load was handled, so the page does not navigate.
            // Returning false lets it load as usual.
            true
        } else {
            false
        }
    }
}
