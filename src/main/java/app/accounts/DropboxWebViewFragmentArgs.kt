/*
 * Rebuilds navigation arguments for a web view screen from a Bundle. fromBundle checks url,
 * cookie, authByCookie and title in that order, and throws IllegalArgumentException naming the
 * first key that is missing or, for the strings, holds null; alwaysLightTheme is optional.
 */
package app.accounts

import android.os.Bundle
import androidx.navigation.NavArgs

data class DropboxWebViewFragmentArgs(
    val url: String,
    val cookie: String,
    val authByCookie: Boolean,
    val title: String,
    val alwaysLightTheme: Boolean
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): DropboxWebViewFragmentArgs {
            // Setting the class loader before the first read lets the bundle unparcel its contents
            // with the loader that loaded this class.
            bundle.setClassLoader(DropboxWebViewFragmentArgs::class.java.classLoader)
            if (bundle.containsKey("url")) {
                val url = bundle.getString("url")
                if (url != null) {
                    if (bundle.containsKey("cookie")) {
                        val cookie = bundle.getString("cookie")
                        if (cookie != null) {
                            // getBoolean returns a primitive, so for authByCookie only the key's
                            // presence is checked; there is no null case.
                            return if (bundle.containsKey("authByCookie")) {
                                val authByCookie = bundle.getBoolean("authByCookie")
                                if (bundle.containsKey("title")) {
                                    val title = bundle.getString("title")
                                    if (title != null) {
                                        // alwaysLightTheme is the only optional argument: when its
                                        // key is absent it becomes true, so a bundle holding just
                                        // url, cookie, authByCookie and title gives a light-theme
                                        // args object.
                                        DropboxWebViewFragmentArgs(
                                            url, cookie, authByCookie, title,
                                            if (bundle.containsKey("alwaysLightTheme")) bundle.getBoolean("alwaysLightTheme") else true
                                        )
                                    } else {
                                        // A title key stored with a null value fails here, which
                                        // is a separate error from the key being missing below.
                                        throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.")
                                    }
                                } else {
                                    throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
                                }
                            } else {
                                throw IllegalArgumentException("Required argument \"authByCookie\" is missing and does not have an android:defaultValue")
                            }
                        } else {
                            throw IllegalArgumentException("Argument \"cookie\" is marked as non-null but was passed a null value.")
                        }
                    } else {
                        throw IllegalArgumentException("Required argument \"cookie\" is missing and does not have an android:defaultValue")
                    }
                } else {
                    throw IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue")
            }
        }
    }
}
