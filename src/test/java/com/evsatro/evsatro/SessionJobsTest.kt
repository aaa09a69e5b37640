package com.evsatro.evsatro

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import com.evsatro.evsatro.notifications.backup.BackupNotificationReceiver
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileItemModel
import com.telkomsigma.mobilecloudbisnis.R
import notifications.PushRegistrationTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Account and session jobs from the start, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    @After fun signOut() = AppHost.signOut()

    private val store get() = AppHost.backend!!.store

    /** The destination shown in the selected tab's own navigation graph. */
    private fun tabDestination(nav: FragmentActivity): Int? {
        fun hosts(fm: FragmentManager): List<NavHostFragment> =
            fm.fragments.filter { it.isVisible }.flatMap { listOfNotNull(it as? NavHostFragment) + hosts(it.childFragmentManager) }
        return hosts(nav.supportFragmentManager).lastOrNull()?.navController?.currentDestination?.id
    }

    @Test
    fun signingInOnTheWebPageStoresTheSessionAndOpensTheTabs() {
        val nav = AppHost.signIn("anna")
        assertTrue(nav.javaClass.name, nav is NavActivity)
        assertEquals(store.userForToken(Prefs.getToken()), Prefs.getUserId().toString())
    }

    @Test
    fun theNextStartWithAStoredSessionGoesStraightToTheTabs() {
        AppHost.signIn("bert")
        val main = AppHost.start(AppHost.launcherIntent()).get()
        assertEquals(NavActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun pushRegistrationReachesTheServerAndA401ThereLogsOut() {
        AppHost.signIn("carl")
        val token = Prefs.getToken()!!
        // What Firebase Messaging's token callback runs (PushManager.fetchToken).
        PushRegistrationTask("fcm-token-1").run()
        assertEquals("fcm-token-1", store.table("push_subscriptions")[token]!!.get("push_token").asString)

        store.endSession(token)
        PushRegistrationTask("fcm-token-2").run()
        AppHost.waitFor { Prefs.getToken() == null }
        val app = RuntimeEnvironment.getApplication() as App
        AppHost.waitFor { shadowOf(app.currentActivity).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
    }

    @Test
    fun theAutoUploadReminderOpensTheSettingsScreen() {
        AppHost.signIn("dora")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        BackupNotificationReceiver().onReceive(app, Intent().putExtra("requestCode", 0))
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(141)
        val nav = AppHost.start(shadowOf(notification.contentIntent).savedIntent).get() as FragmentActivity
        AppHost.waitFor { tabDestination(nav) == R.id.fragment_more_settings }
    }

    @Test
    fun aFolderMadeOnAnotherDeviceReachesTheAppOverTheWebsocket() {
        AppHost.signIn("emil")
        val user = store.userByLogin("emil").get("id").asString
        AppHost.waitFor { AppHost.backend!!.subscriberCount(user) == 1 }
        val other = URL(AppHost.backend!!.url("/api/2/fileops/folder_create/")).openConnection() as HttpURLConnection
        other.requestMethod = "POST"; other.doOutput = true
        other.setRequestProperty("Mountbit-Auth", store.createSession("emil"))
        other.outputStream.use { it.write("""{"path": "/From the laptop"}""".toByteArray()) }
        assertEquals(200, other.responseCode)
        AppHost.waitFor {
            FileManager.manager.realmInstance.use { it.where(FileItemModel::class.java).equalTo("path", "/From the laptop").findFirst() != null }
        }
    }
}
