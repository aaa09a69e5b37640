package runtime

import android.app.Activity
import androidx.appcompat.app.AppCompatDelegate
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikelog.Logger
import urls.UrlProvider

/**
 * App-wide helpers that do not belong to one screen.
 */
object AppRuntime {
    /** The backend's host root, without a trailing slash; paths are appended to it. */
    @JvmStatic
    fun getBaseUrl(): String = UrlProvider.getBaseUrl()

    /** Runs when the legacy API's endpoints are first loaded. */
    @JvmStatic
    fun init() {
        Logger.main().i("AppRuntime", "backend: ${getBaseUrl()}")
    }

    /** Called by each screen on resume; the app log records which screen the user is on. */
    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        Logger.main().i("AppRuntime", "resumed ${activity.javaClass.simpleName}")
    }

    /**
     * Switches the app to the given night mode (AppCompatDelegate.MODE_NIGHT_YES or MODE_NIGHT_NO)
     * and stores it as "dark_theme_enabled"; the started activities are recreated in the new theme.
     */
    @JvmStatic
    fun applyTheme(activity: Activity, mode: Int) {
        Prefs.preferences.edit().putBoolean("dark_theme_enabled", mode == AppCompatDelegate.MODE_NIGHT_YES).apply()
        AppCompatDelegate.setDefaultNightMode(mode)
    }
}
