/*
 * Holds the one navigation argument of the album selector. fromBundle reads the backToFlashbacks
 * flag and falls back to false when the key is missing, which matches the constructor default.
 */
package albums.select

import android.os.Bundle


import androidx.navigation.NavArgs

data class SelectAlbumFragmentArgs(
    val backToFlashbacks: Boolean = false,
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SelectAlbumFragmentArgs {
            val __backToFlashbacks: Boolean
            if (bundle.containsKey("backToFlashbacks")) {
                __backToFlashbacks = bundle.getBoolean("backToFlashbacks")
            } else {
                __backToFlashbacks = false
            }
            return SelectAlbumFragmentArgs(__backToFlashbacks)
        }
    }
}
