/*
 * Shows the terms and conditions page in the shared web view screen, beginning with the URL stored
 * in preferences. When that value is null or blank, checkUrl requests a UrlManager refresh and,
 * while the view is started, collects the terms URL flow. Each non-null value replaces url before
 * showLoading, and a null goes to the base error handler.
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

class TermsFragment : BaseWebViewFragment() {
    override fun getTitle(): String? = hostActivity?.getString(R.string.a_about_terms)

    override var url: String? = Prefs.preferences.getString("terms_and_conditions_url", null)

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        checkUrl()
    }

    override fun handleError(errorCode: String?, throwable: Throwable?) {
        super.handleError(errorCode, throwable)
        if (ApiClient.isNetworkAvailable()) {
            Prefs.termsAndConditionsUrl = null
            url = null
            checkUrl()
        }
    }

    // Without a cached URL, waits for the one provided by UrlManager while the view is started
    fun checkUrl() {
        val url = url
        if (url.isNullOrBlank()) {
            UrlManager.refreshUrlsIfNeeded()
            // The refresh is still requested without a view, but collection is skipped since
            // viewLifecycleOwner throws when no view exists.
            if (view == null) return

            val urlStateFlow = UrlManager.termsUrlStateFlow
            val lifecycleOwner = viewLifecycleOwner
            lifecycleOwner.lifecycleScope.launch {
                lifecycleOwner.whenStarted {
                    urlStateFlow.collectLatest { url ->
                        if (url != null) {
                            this@TermsFragment.url = url
                            showLoading()
                        } else {
                            // Calling the base handler directly keeps a null URL from re-entering
                            // the retry in this class's handleError.
                            super@TermsFragment.handleError(null, null)
                        }
                    }
                }
            }
        }
    }
}
