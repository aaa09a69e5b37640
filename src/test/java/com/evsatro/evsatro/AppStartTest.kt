package com.evsatro.evsatro

import com.evsatro.evsatro.ui.MainActivity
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
}
