package com.evsatro.evsatro

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.evsatro.evsatro.AppHost.store
import com.evsatro.evsatro.AppHost.tabDestination
import com.evsatro.evsatro.notifications.backup.BackupNotificationReceiver
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.work.Prefs
import com.evsatro.evsatro.notifications.GmsPushService
import com.evsatro.evsatro.notifications.PushDetails
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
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
    fun theBackupRemindersOpenTheSettingsScreenAndTheContactsTab() {
        AppHost.signIn("dora")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The contacts tab opens on its wizard the first time.
        for ((requestCode, screens) in listOf(0 to setOf(R.id.fragment_more_settings),
                1 to setOf(R.id.fragment_contacts_home, R.id.fragment_contacts_wizard))) {
            BackupNotificationReceiver().onReceive(app, Intent().putExtra("requestCode", requestCode))
            val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(141 + requestCode)
            val nav = AppHost.start(shadowOf(notification.contentIntent).savedIntent).get() as FragmentActivity
            AppHost.waitFor { tabDestination(nav) in screens }
        }
    }

    @Test
    fun aFolderMadeOnAnotherDeviceReachesTheAppOverTheWebsocket() {
        AppHost.signIn("emil")
        val user = store.userByLogin("emil").get("id").asString
        AppHost.waitFor { AppHost.backend!!.subscriberCount(user) == 1 && FileManager.manager.isPreparedToWork }
        val other = URL(AppHost.backend!!.url("/api/2/fileops/folder_create/")).openConnection() as HttpURLConnection
        other.requestMethod = "POST"; other.doOutput = true
        other.setRequestProperty("Mountbit-Auth", store.createSession("emil"))
        other.outputStream.use { it.write("""{"path": "/From the laptop"}""".toByteArray()) }
        assertEquals(200, other.responseCode)
        AppHost.waitFor {
            FileManager.manager.realmInstance.use { it.where(FileItemModel::class.java).equalTo("path", "/From the laptop").findFirst() != null }
        }
    }

    @Test
    fun aPushIsShownAndItsTapOpensTheSubscriptionsOffer() {
        val nav = AppHost.signIn("fred") as FragmentActivity
        AppHost.waitFor { "Subscriptions" in AppHost.texts(nav) }
        nav.onBackPressedDispatcher.onBackPressed(); AppHost.idle()
        AppHost.waitFor { "Subscriptions" !in AppHost.texts(nav) }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupService(GmsPushService::class.java).onMessageReceived(RemoteMessage.Builder("server")
            .addData("execute", "show_subsciptions_screen").addData("title", "Your storage is full").build())
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(PushDetails.TYPE_SHOW_SUBSCRIPTIONS)
        val main = AppHost.start(shadowOf(notification.contentIntent).savedIntent).get()
        val next = AppHost.startNext(main).get()
        // Whichever NavActivity is started collects the offer.
        AppHost.waitFor { "Subscriptions" in AppHost.texts(nav) + AppHost.texts(next) }
    }
}
