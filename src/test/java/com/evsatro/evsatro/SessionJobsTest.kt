package com.evsatro.evsatro

import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.work.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account and session jobs from the start, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    @Test
    fun signingInOnTheWebPageStoresTheSessionAndOpensTheTabs() {
        val nav = AppHost.signIn("anna")
        assertTrue(nav.javaClass.name, nav is NavActivity)
        val store = AppHost.backend!!.store
        assertEquals(store.userForToken(Prefs.getToken()), Prefs.getUserId().toString())
    }
}
