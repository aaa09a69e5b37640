package base

import android.app.Application
import com.evsatro.evsatro.work.Prefs

/**
 * Base of the app's Application: opens the app's preferences before the app sets anything up.
 */
open class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
    }
}
