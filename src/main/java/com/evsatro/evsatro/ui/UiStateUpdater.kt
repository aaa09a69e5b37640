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
        (activity.findViewCached(R.id.webView) as UiModeCareWebView?)?.setVisibleOrGone(state == BaseWebViewActivity.UiState.LOADED)
        (activity.findViewCached(R.id.no_connection) as AppCompatTextView?)?.setVisibleOrGone(state == BaseWebViewActivity.UiState.NO_CONNECTION)
        (activity.findViewCached(R.id.update_indicator) as LinearLayoutCompat?)?.setVisibleOrGone(state == BaseWebViewActivity.UiState.LOADING)
        // Loads the page only on a change into LOADING, so repeating LOADING does not reload.
        if (activity.uiState != state) {
            if (state == BaseWebViewActivity.UiState.LOADING) {
                (activity.findViewCached(R.id.webView) as UiModeCareWebView?)
                    ?.loadUrl(activity.getInitialUrl())
            }
        }
        // Set after the comparison above, which needs the previous state.
        activity.uiState = state
        if (state == BaseWebViewActivity.UiState.NO_CONNECTION) {
            (activity.findViewCached(R.id.webView) as UiModeCareWebView?)?.stopLoading()
            // Each NO_CONNECTION run adds another observer. Every connectivity update sets
            // NO_CONNECTION first, then LOADING if the network is available.
            activity.connectivityLiveData.observe(activity) {
                activity.uiState = BaseWebViewActivity.UiState.NO_CONNECTION
                if (it.available) {
                    activity.uiState = BaseWebViewActivity.UiState.LOADING
                }
            }
        }
    }
}
