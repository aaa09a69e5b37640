/*
 * Holds the single required toolbarSubtitle argument and rebuilds it from a navigation Bundle,
 * throwing IllegalArgumentException when the key is absent or maps to null.
 */
package app.navargs

import android.os.Bundle
import androidx.navigation.NavArgs

data class LinkTypeFragmentArgs(
    val toolbarSubtitle: String,
) : NavArgs {
    companion object {
        @JvmStatic
        public fun fromBundle(bundle: Bundle): LinkTypeFragmentArgs {
            bundle.setClassLoader(LinkTypeFragmentArgs::class.java.getClassLoader())
            // Both failure branches throw, so once this block finishes the value is non-null, and
            // a missing key never falls back to a default.
            val __toolbarSubtitle : String?
            if (bundle.containsKey("toolbarSubtitle")) {
                __toolbarSubtitle = bundle.getString("toolbarSubtitle")
                if (__toolbarSubtitle == null) {
                    throw IllegalArgumentException("Argument \"toolbarSubtitle\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"toolbarSubtitle\" is missing and does not have an android:defaultValue")
            }
            return LinkTypeFragmentArgs(__toolbarSubtitle)
        }
    }
}
