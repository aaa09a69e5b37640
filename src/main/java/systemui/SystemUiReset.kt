package systemui

import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Shows the system bars again after FullScreenMode or a fullscreen screen hid them.
 */
object SystemUiReset {
    @JvmStatic
    fun restore(window: Window?) {
        window ?: return
        WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
    }
}
