/*
 * Displays the privacy policy in the shared web view screen, starting from a URL cached in
 * preferences. Once the view is ready, checkUrl falls back to UrlManager when no URL is cached. It
 * asks for a refresh and collects the privacy URL flow, storing each non-null value and calling
 * showLoading, or passing a null to the base error handler. A load error while the network is
 * available clears the cached URL and runs that path again.
 */
package com.evsatro.evsatro.ui.more.about

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import com.evsatro.evsatro.tool.ApiClient
import com.evsatro.evsatro.tool.UrlManager
import com.evsatro.evsatro.ui.BaseWebViewFragment
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class PrivacyFragment : BaseWebViewFragment() {
    override fun getTitle(): String? = hostActivity?.getString(R.string.a_about_privacyPolicy)

    override var url: String? = Prefs.preferences.getString("privacy_policy_url", null)

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        checkUrl()
    }

    override fun handleError(errorCode: String?, throwable: Throwable?) {
        super.handleError(errorCode, throwable)
        if (ApiClient.isNetworkAvailable()) {
            // Clearing the stored key stops a later instance from starting with the address that
            // just failed.
            Prefs.preferences.edit().putString("privacy_policy_url", null).apply()
            url = null
            checkUrl()
        }
    }

    // Without a cached URL, waits for the one provided by UrlManager while the view is started
    fun checkUrl() {
        val url = url
        if (url.isNullOrBlank()) {
            UrlManager.refreshUrlsIfNeeded()
            if (view == null) return

            val urlStateFlow = UrlManager.privacyUrlStateFlow
            val lifecycleOwner = viewLifecycleOwner
            lifecycleOwner.lifecycleScope.launch {
                lifecycleOwner.whenStarted {
                    urlStateFlow.collectLatest { url ->
                        if (url != null) {
                            this@PrivacyFragment.url = url
                            showLoading()
                        } else {
                            super@PrivacyFragment.handleError(null, null)
                        }
                    }
                }
            }
        }
    }
}
