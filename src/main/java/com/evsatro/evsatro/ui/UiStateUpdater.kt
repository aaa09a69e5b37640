/*
 * Applies one BaseWebViewActivity.UiState to the activity when run. The web view, the
 * no-connection text and the loading indicator are each shown only for LOADED, NO_CONNECTION and
 * LOADING respectively. Entering LOADING from another state reloads the initial URL. NO_CONNECTION
 * stops loading and subscribes a StateConnectivityObserver to connectivity changes.
 */
package com.evsatro.evsatro.ui

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.UiModeCareWebView
import com.telkomsigma.mobilecloudbisnis.R

class UiStateUpdater(
    val state: BaseWebViewActivity.UiState,
    val activity: BaseWebViewActivity,
) : Runnable {
    override fun run() {
        logVerbose("WebViewActivity", "UiState: $state")
        (activity.findCachedView(R.id.webView) as UiModeCareWebView?)?.setVisibleOrGone(state == BaseWebViewActivity.UiState.LOADED)
        (activity.findCachedView(R.id.no_connection) as AppCompatTextView?)?.setVisibleOrGone(state == BaseWebViewActivity.UiState.NO_CONNECTION)
        (activity.findCachedView(R.id.update_indicator) as LinearLayoutCompat?)?.setVisibleOrGone(state == BaseWebViewActivity.UiState.LOADING)
        // Must run before uiState is overwritten below, or the comparison would always match; a
        // repeated LOADING run therefore does not reload.
        if (activity.uiState != state) {
            if (state == BaseWebViewActivity.UiState.LOADING) {
                (activity.findCachedView(R.id.webView) as UiModeCareWebView?)
                    ?.loadUrl(activity.getInitialUrl())
            }
        }
        activity.uiState = state
        if (state == BaseWebViewActivity.UiState.NO_CONNECTION) {
            (activity.findCachedView(R.id.webView) as UiModeCareWebView?)?.stopLoading()
            // Each NO_CONNECTION run adds another observer; StateConnectivityObserver removes
            // all of them at once when the network returns.
            val observer = StateConnectivityObserver(activity)
            // Observing with the activity as lifecycle owner means LiveData removes these
            // observers once the activity is destroyed.
            activity.connectivityLiveData.observe(activity) { observer(it) }
        }
    }
}
