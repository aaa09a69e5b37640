package kotlinx.android.synthetic.main.webview_base_layout

import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/webview_base_layout.xml by id, as the Kotlin Android Extensions plugin generated them.

val Fragment.webView: WebView
    get() = requireView().findViewById(R.id.webView)

val Fragment.update_indicator: View
    get() = requireView().findViewById(R.id.update_indicator)

val Fragment.no_connection: View
    get() = requireView().findViewById(R.id.no_connection)
