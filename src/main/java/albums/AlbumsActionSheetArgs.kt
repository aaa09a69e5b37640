/*
 * Carries the album action sheet's title argument for navigation. When rebuilt from a Bundle, a
 * missing title key becomes an empty string, while a key stored with a null value stays null.
 */
package albums

import android.os.Bundle
import androidx.navigation.NavArgs

data class AlbumsActionSheetArgs(
    val title: String? = ""
) : NavArgs {

    companion object {

        @JvmStatic
        fun fromBundle(bundle: Bundle): AlbumsActionSheetArgs {
            bundle.setClassLoader(AlbumsActionSheetArgs::class.java.classLoader)
            return AlbumsActionSheetArgs(
                if (bundle.containsKey("title")) bundle.getString("title") else ""
            )
        }
    }
}
