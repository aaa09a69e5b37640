package albumcontent

import android.os.Bundle
import androidx.navigation.NavArgs

data class AlbumContentFragmentArgs(val flashbacksMode: Boolean = false, val sharedLinkMode: Boolean = false) : NavArgs {
    companion object {
        // Static so that it can be found by name when the arguments are read from a bundle
        @JvmStatic
        fun fromBundle(bundle: Bundle): AlbumContentFragmentArgs {
            // A missing key gives false for both.
            val flashbacksMode: Boolean = if (bundle.containsKey("flashbacksMode")) {
                bundle.getBoolean("flashbacksMode")
            } else {
                false
            }
            val sharedLinkMode = if (bundle.containsKey("sharedLinkMode")) {
                bundle.getBoolean("sharedLinkMode")
            } else {
                false
            }
            return AlbumContentFragmentArgs(flashbacksMode, sharedLinkMode)
        }
    }
}
