/*
 * Shows the FAQ page in the shared web view, taking its URL from preferences or, when none is
 * stored, from the URL manager's state flow. After the view is ready, and after a load error while
 * the network is available, checkUrl asks the manager to fetch URLs. It then collects the FAQ flow
 * while the view is at least started. An error while offline keeps the stored URL.
 */
package com.evsatro.evsatro.ui.more.about

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.evsatro.evsatro.tool.ApiClient
import com.evsatro.evsatro.tool.UrlManager
import com.evsatro.evsatro.ui.BaseWebViewFragment
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class FaqFragment : BaseWebViewFragment() {

    private var faqUrl: String? = Prefs.preferences.getString("faq_url", null)

    /**
     * Backed by faqUrl, so the base class and checkUrl read and write the same value.
     */
    override var url: String?
        get() = faqUrl
        set(value) {
            faqUrl = value
        }
    override fun getTitle() = hostActivity?.getString(R.string.a_about_faq)

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        checkUrl()
    }

    override fun handleError(url: String?, throwable: Throwable?) {
        super.handleError(url, throwable)
        if (ApiClient.isNetworkAvailable()) {
            // Clears a URL that failed with the network up, so checkUrl fetches a fresh one
            // instead of retrying it.
            Prefs.preferences.edit().putString("faq_url", null).apply()
            faqUrl = null
            checkUrl()
        }
    }

    // Without a stored FAQ URL, fetch the URLs and load the page once one arrives.
    private fun checkUrl() {
        if (faqUrl.isNullOrBlank()) {
            UrlManager.tryToFetchUrls()
            // The fetch is still requested without a view. Collecting needs viewLifecycleOwner,
            // which throws when there is no view.
            view ?: return
            val stateFlow = UrlManager.faqUrlStateFlow
            viewLifecycleOwner.lifecycleScope.launch {
                // Collection stops below STARTED and restarts on return, so the flow's current
                // value is read again.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    stateFlow.collectLatest {
                        if (it != null) {
                            faqUrl = it
                            // The new URL is kept only in memory here and is never written back to
                            // preferences.
                            showLoading()
                        } else {
                            // Calls the base handler directly, skipping this class's override, so
                            // a null value does not clear the URL and fetch again.
                            super.handleError(null, null)
                        }
                    }
                }
            }
        }
    }
}
