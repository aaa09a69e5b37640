package base

import android.app.Application
import com.evsatro.evsatro.DaggerApp_HiltComponents_SingletonC
import com.evsatro.evsatro.work.Prefs
import dagger.hilt.android.internal.managers.ApplicationComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder

/**
 * Base of the app's Application, in the place of the one Hilt generates: it holds the app's Hilt
 * component, and opens the app's preferences before the app sets anything up.
 */
open class BaseApplication : Application(), GeneratedComponentManagerHolder {
    private val componentManager =
        ApplicationComponentManager { DaggerApp_HiltComponents_SingletonC.builder().build() }

    override fun componentManager(): ApplicationComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
    }
}
