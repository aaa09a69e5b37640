/*
 * Connectivity callback for a web view activity: when the network returns while the activity shows
 * NO_CONNECTION, it moves it to LOADING and removes every connectivityLiveData observer tied to
 * the activity, so this acts only once.
 */
package com.evsatro.evsatro.ui

import com.evsatro.evsatro.tool.logVerbose

class StateConnectivityObserver(
    private val activity: BaseWebViewActivity,
) : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        logVerbose(TAG, if (!connected) "disconnected" else "connected")
        if (connected && activity.uiState == BaseWebViewActivity.UiState.NO_CONNECTION)
            activity.run {
                setUiState(BaseWebViewActivity.UiState.LOADING)
                connectivityLiveData.removeObservers(this)
            }
    }

    companion object {
        private const val TAG = "WebViewActivity"
    }
}
