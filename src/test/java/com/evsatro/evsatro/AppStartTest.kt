package com.evsatro.evsatro

import com.evsatro.evsatro.ui.MainActivity
import com.evsatro.evsatro.ui.UpdateHardBlockActivity
import com.telkomsigma.mobilecloudbisnis.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): the backend stand-in, then the app as a device boots it, App from the manifest and then the
 * launcher activity. Prints the texts of the first screen and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    @Test
    fun withoutASessionTheLauncherShowsOnboardingAndItsButtonOpensSignIn() {
        AppHost.wifi()
        val main = AppHost.start(AppHost.launcherIntent()).get()
        assertTrue(main is MainActivity)
        val texts = AppHost.texts(main)
        println("First screen: $texts")
        AppHost.savePng(main, File("target/start.png"))
        val first = main.resources.getStringArray(R.array.l_preloader_onboardingTexts)[0]
        assertTrue(texts.toString(), first in texts)

        main.findViewById<android.view.View>(R.id.btn_start).performClick()
        assertEquals(LoginActivity::class.java.name, org.robolectric.Shadows.shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** Here, apart from the other job tests: the hard lock holds for the rest of the process, as on a device. */
    @Test
    fun aMinimalVersionAboveTheAppsBlocksItWithTheUpdateScreen() {
        val store = AppHost.backend!!.store
        store.currentVersion = "99.0"
        store.minimalVersion = "99.0"
        AppHost.wifi()
        val main = AppHost.start(AppHost.launcherIntent()).get()
        main.findViewById<android.view.View>(R.id.btn_start).performClick()
        val login = AppHost.startNext(main).get()
        AppHost.waitFor {
            org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity()?.component?.className == UpdateHardBlockActivity::class.java.name
        }
    }
}
