package com.evsatro.evsatro

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.evsatro.evsatro.ui.files.FilesHomeFragment
import com.evsatro.evsatro.work.Prefs
import com.google.gson.JsonObject
import com.telkomsigma.mobilecloudbisnis.R
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Switching tabs from the start, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TabSwitchJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    @After fun signOut() = AppHost.signOut()

    private inline fun <reified T : Fragment> find(nav: Activity): T? = all((nav as FragmentActivity).supportFragmentManager).filterIsInstance<T>().firstOrNull()

    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    @Test
    fun theFilesTabOpensRightAfterSignIn() {
        // A profile without a language keeps the first screen: no language is applied, so nothing recreates it.
        AppHost.backend!!.store.userByLogin("tabs_first").addProperty("lang", "")
        // Nor does its provisioner offer subscriptions, whose screen would cover the tab if it came after the tap.
        AppHost.backend!!.store.table("provisioner_settings")[AppHost.uid("tabs_first")] = JsonObject()
        val nav = AppHost.signIn("tabs_first")
        AppHost.waitFor { Prefs.getLanguage() != null }
        nav.findViewById<View>(R.id.fragment_files).performClick()
        AppHost.waitFor { find<FilesHomeFragment>(nav)?.isResumed == true }
    }
}
