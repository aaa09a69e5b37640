package albums

import android.os.Bundle
import androidx.navigation.NavArgs

data class AlbumCreateFragmentArgs(
    val backToFlashbacks: Boolean = false,
) : NavArgs {
    companion object {
        // A bundle without the key yields false, the same as the constructor default.
        @JvmStatic
        fun fromBundle(bundle: Bundle): AlbumCreateFragmentArgs =
            AlbumCreateFragmentArgs(bundle.getBoolean("backToFlashbacks", false))
    }
}
