/*
 * Carries the web view's arguments through a Bundle. toBundle writes the four values under their
 * property names, and fromBundle reads them back from the same keys, so both must change together.
 * url, title and authByCookie are required, and alwaysLightTheme falls back to false.
 */
package app.navargs

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Arguments of fragment_web_view: the page to open, whether the session cookie is set for it, the
 * title shown above it and whether the page keeps the light theme.
 */
data class WebViewFragmentArgs(
    val url: String,
    val authByCookie: Boolean,
    val title: String,
    val alwaysLightTheme: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("url", url)
        result.putBoolean("authByCookie", authByCookie)
        result.putString("title", title)
        result.putBoolean("alwaysLightTheme", alwaysLightTheme)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): WebViewFragmentArgs {
            bundle.setClassLoader(WebViewFragmentArgs::class.java.classLoader)
            // getString returns null both for a missing key and for a stored null, and either case
            // throws.
            val url = bundle.getString("url")
                ?: throw IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue")
            // getBoolean gives false for a missing key, so presence is checked on its own; without
            // this, a missing flag would pass as false.
            if (!bundle.containsKey("authByCookie")) {
                throw IllegalArgumentException("Required argument \"authByCookie\" is missing and does not have an android:defaultValue")
            }
            val title = bundle.getString("title")
                ?: throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
            // A bundle without alwaysLightTheme yields false, the same as the constructor default.
            return WebViewFragmentArgs(
                url,
                bundle.getBoolean("authByCookie"),
                title,
                bundle.getBoolean("alwaysLightTheme", false)
            )
        }
    }
}
