package navargs

import android.os.Bundle
import androidx.navigation.NavArgs

data class WebViewFragmentArgs(
    val url: String,
    val authByCookie: Boolean,
    val title: String,
    val alwaysLightTheme: Boolean = false,
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("url", this.url)
        result.putBoolean("authByCookie", this.authByCookie)
        result.putString("title", this.title)
        result.putBoolean("alwaysLightTheme", this.alwaysLightTheme)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): WebViewFragmentArgs {
            bundle.setClassLoader(WebViewFragmentArgs::class.java.getClassLoader())
            val __url: String?
            if (bundle.containsKey("url")) {
                __url = bundle.getString("url")
                if (__url == null) {
                    throw IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue")
            }
            val __authByCookie: Boolean
            if (bundle.containsKey("authByCookie")) {
                __authByCookie = bundle.getBoolean("authByCookie")
            } else {
                throw IllegalArgumentException("Required argument \"authByCookie\" is missing and does not have an android:defaultValue")
            }
            val __title: String?
            if (bundle.containsKey("title")) {
                __title = bundle.getString("title")
                if (__title == null) {
                    throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
            }
            val __alwaysLightTheme: Boolean
            if (bundle.containsKey("alwaysLightTheme")) {
                __alwaysLightTheme = bundle.getBoolean("alwaysLightTheme")
            } else {
                __alwaysLightTheme = false
            }
            return WebViewFragmentArgs(__url, __authByCookie, __title, __alwaysLightTheme)
        }
    }
}
