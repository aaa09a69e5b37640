/*
 * Listens for the web view's text-search results and waits until counting is finished. If there
 * are matches, it clears the highlights and calls onMatchesFound. Either way, it passes the query
 * to LoginActivity.handleAuthCallback, records the outcome in callbackHandled, and then detaches
 * itself from the web view.
 */
package app.callbacks

import android.webkit.WebView
import com.evsatro.evsatro.LoginActivity
import com.evsatro.evsatro.ui.view.UiModeCareWebView
import com.telkomsigma.mobilecloudbisnis.R

class FindResultListener(
    val activity: LoginActivity,
    val query: String,
) : WebView.FindListener {
    override fun onFindResultReceived(activeMatchOrdinal: Int, numberOfMatches: Int, isDoneCounting: Boolean) {
        with(activity) {
            // Partial counts are ignored, so this search triggers the callback handling only once,
            // with the final match count.
            if (isDoneCounting) {
                if (numberOfMatches > 0) {
                    (findCachedView(R.id.webView) as UiModeCareWebView?)?.clearMatches()
                    onMatchesFound()
                }
                // callbackHandled is reset when the next page finishes.
                if (LoginActivity.handleAuthCallback(this, query, callbackHandled)) {
                    callbackHandled = true
                }

                // remove the listener
                (findCachedView(R.id.webView) as UiModeCareWebView?)?.setFindListener(null)
            }
        }
    }
}
