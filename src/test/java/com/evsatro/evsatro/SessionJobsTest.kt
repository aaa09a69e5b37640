/*
 * Runs account and session scenarios in Robolectric against the backend that AppHost starts. They
 * cover web sign-in, starting with a stored session, image request headers, push token
 * registration with sign-out once the session is gone, notification taps that open screens, and a
 * folder that arrives over the websocket. Each test sets state through AppHost helpers or the
 * backend store and polls the app or store with AppHost.waitFor. The two shadow classes at the end
 * replace Play services availability and the messaging token call. Only the push registration test
 * enables them, through @Config.
 */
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
import android.net.Uri
import app.connection.ConnectionManager
import backend.TestFiles
import com.evsatro.evsatro.ui.files.FilesHomeFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        /**
         * Started once for the class; the tests share the backend and keep apart by using
         * different logins.
         */
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    /**
     * Ends the session after every test so that the next sign-in starts from none.
     */
    @After fun signOut() = AppHost.signOut()

    @Test
    fun signingInOnTheWebPageStoresTheSessionAndOpensTheTabs() {
        val nav = AppHost.signIn("anna")
        // On failure the message names the activity class that was actually returned.
        assertTrue(nav.javaClass.name, nav is NavActivity)
        // The stored token must map to the stored user id in the backend; the id is compared as a
        // string.
        assertEquals(store.userForToken(Prefs.getToken()), Prefs.getUserId().toString())
        // Robolectric's default locale is English, so the sign-in URL must ask for "en".
        assertEquals("en", Uri.parse(ConnectionManager.getOAuthUrl()).getQueryParameter("lang"))
    }

    @Test
    fun imagesCarryTheSessionTokenToTheBackendOnly() {
        AppHost.signIn("anja")
        // Takes Glide's first model loader for a String URL and builds its load data at 1×1. It
        // then reads the headers of the GlideUrl source key, and the cast throws if the key is of
        // another type.
        fun headers(url: String) = (Glide.get(RuntimeEnvironment.getApplication()).registry.getModelLoaders(url).first()
            .buildLoadData(url, 1, 1, Options())!!.sourceKey as GlideUrl).headers
        // A URL on the backend carries the session token in the auth header.
        assertEquals(Prefs.getToken(), headers(AppHost.backend!!.url("/thumb.jpg"))["Mountbit-Auth"])
        // A URL on another host gets no auth header at all.
        assertFalse("Mountbit-Auth" in headers("https://images.example.com/thumb.jpg"))
    }

    @Test
    fun theNextStartWithAStoredSessionGoesStraightToTheTabs() {
        AppHost.signIn("bert")
        // Launching again hands off to NavActivity at once, since a session is stored.
        val main = AppHost.start(AppHost.launcherIntent()).get()
        assertEquals(NavActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowFirebaseMessaging::class])
    fun pushRegistrationReachesTheServerAndA401ThereLogsOut() {
        // Set before sign-in so that the first registration sends this token.
        ShadowFirebaseMessaging.token = "fcm-token-1"
        AppHost.signIn("carl")
        val token = Prefs.getToken()!!
        // Subscriptions are keyed by the session token, so the row shows this session's
        // registration.
        AppHost.waitFor { store.table("push_subscriptions")[token]?.get("push_token")?.asString == "fcm-token-1" }
        assertEquals("en", store.table("push_subscriptions")[token]!!.get("localization").asString)

        // Ending the session on the server makes the next registration, triggered by the new
        // token, fail with 401 there, which must clear the stored token.
        store.endSession(token)
        ShadowFirebaseMessaging.token = "fcm-token-2"
        Robolectric.setupService(GmsPushService::class.java).onNewToken("fcm-token-2")
        AppHost.waitFor { Prefs.getToken() == null }
        val app = RuntimeEnvironment.getApplication() as App
        // The app's current activity has to start LoginActivity after the sign-out.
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
            // The receiver posts notification 141 + requestCode, i.e. 141 and then 142.
            val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(141 + requestCode)
            // The activity starts from the intent inside the notification's PendingIntent, as a
            // tap would.
            val nav = AppHost.start(shadowOf(notification.contentIntent).savedIntent).get() as FragmentActivity
            AppHost.waitFor { tabDestination(nav) in screens }
        }
    }

    @Test
    fun aFolderMadeOnAnotherDeviceReachesTheAppOverTheWebsocket() {
        AppHost.signIn("emil")
        val user = store.userByLogin("emil").get("id").asString
        // Waits for the app's single websocket subscription and a ready FileManager, so the folder
        // event cannot arrive before anyone listens.
        AppHost.waitFor { AppHost.backend!!.subscriberCount(user) == 1 && FileManager.manager.isPreparedToWork }
        // A second session for the same user, opened directly on the backend, acts as the other
        // device and creates the folder over HTTP.
        val other = URL(AppHost.backend!!.url("/api/2/fileops/folder_create/")).openConnection() as HttpURLConnection
        other.requestMethod = "POST"; other.doOutput = true
        other.setRequestProperty("Mountbit-Auth", store.createSession("emil"))
        other.outputStream.use { it.write("""{"path": "/From the laptop"}""".toByteArray()) }
        assertEquals(200, other.responseCode)
        AppHost.waitFor {
            // Realm is closed by use after each poll; the folder must exist in the local file
            // list.
            FileManager.manager.realmInstance.use { it.where(FileItemModel::class.java).equalTo("path", "/From the laptop").findFirst() != null }
        }
    }

    @Test
    fun aPushIsShownAndItsTapOpensTheSubscriptionsOffer() {
        val nav = AppHost.signIn("fred") as FragmentActivity
        // After sign-in the subscriptions offer shows; back dismisses it, so seeing it again later
        // can only come from the push.
        AppHost.waitFor { "Subscriptions" in AppHost.texts(nav) }
        nav.onBackPressedDispatcher.onBackPressed(); AppHost.idle()
        AppHost.waitFor { "Subscriptions" !in AppHost.texts(nav) }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupService(GmsPushService::class.java).onMessageReceived(RemoteMessage.Builder("server")
            .addData("execute", "show_subsciptions_screen").addData("title", "Your storage is full").build())
        // The notification id is the push type, PushDetails.TYPE_SHOW_SUBSCRIPTIONS.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(PushDetails.TYPE_SHOW_SUBSCRIPTIONS)
        val main = AppHost.start(shadowOf(notification.contentIntent).savedIntent).get()
        // The tapped activity passes control on, and its next started activity is started as well.
        val next = AppHost.startNext(main).get()
        // Whichever NavActivity is started collects the offer.
        AppHost.waitFor { "Subscriptions" in AppHost.texts(nav) + AppHost.texts(next) }
    }

    @Test
    fun anImportResultPushOpensFilesOnItsFolder() {
        AppHost.folder("gina", "/Imported")
        // The folder and its file exist on the backend before sign-in.
        TestFiles.write(AppHost.backend!!, AppHost.uid("gina"), "/Imported/beach.jpg", "jpeg".toByteArray())
        val nav = AppHost.signInPastOffer("gina")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupService(GmsPushService::class.java).onMessageReceived(RemoteMessage.Builder("server")
            .addData("execute", "show_import_result").addData("path", "/Imported").addData("title", "Import finished").build())
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(PushDetails.TYPE_SHOW_IMPORT_RESULT)
        val next = AppHost.startNext(AppHost.start(shadowOf(notification.contentIntent).savedIntent).get()).get()
        // Either the original or the new NavActivity may handle the push; one of them must show
        // Files at /Imported with the file's row.
        AppHost.waitFor { listOf(nav, next).any { AppHost.find<FilesHomeFragment>(it)?.currentPath == "/Imported" && AppHost.row(it, "beach.jpg") != null } }
    }
}

/** Play services as a phone has them: available. */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    /**
     * Reports Play services as available for any context.
     */
    @Implementation fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS
}

/** Google's token service: hands out the token that the test set. */
@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    /**
     * Shared by every instance; a test sets it before the app asks for a token.
     */
    companion object { var token = "" }
    /**
     * Returns an already completed task, so callers get the token without waiting.
     */
    @Implementation fun getToken(): Task<String> = Tasks.forResult(token)
}
