package com.evsatro.evsatro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.timeline.PhotoVH
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64

/** Uploading selected photos now and sharing selected photos by link, from the start (signed in, Photos tab). */
@RunWith(RobolectricTestRunner::class)
class PhotoUploadShareJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    @After fun signOut() = AppHost.signOut()

    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = AppHost.backend!!.store
    private val media by lazy { Robolectric.setupContentProvider(SettingsJobsTest.MediaStoreProvider::class.java, MediaStore.AUTHORITY) }

    /** Signs in, then closes the subscriptions offer that opens on login, as a user does with back. */
    private fun signIn(login: String): Activity {
        AppHost.signIn(login)
        // The profile's language is applied once after sign-in, and that recreates the screen on show.
        AppHost.waitFor { Prefs.getLanguage() != null }
        Thread.sleep(200); AppHost.idle()
        val nav = App.instance.currentActivity!!
        AppHost.waitFor { "Subscriptions" in AppHost.texts(nav) }
        (nav as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
        return nav
    }

    /** Waits as AppHost.waitFor does, letting the clock run so that layout passes (frames) happen too. */
    private fun frames(seconds: Int = 20, condition: () -> Boolean) =
        AppHost.waitFor(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }

    private fun fragments(nav: Activity): List<Fragment> {
        fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        return all((nav as FragmentActivity).supportFragmentManager)
    }

    private inline fun <reified T : Fragment> find(nav: Activity): T? = fragments(nav).filterIsInstance<T>().lastOrNull { it.view != null }

    /** Clicks the view of this id in the sheet (or other fragment) of this type once it is shown. */
    private inline fun <reified T : Fragment> clickIn(nav: Activity, id: Int) {
        frames { find<T>(nav)?.view?.findViewById<View>(id)?.isShown == true }
        find<T>(nav)!!.requireView().findViewById<View>(id).performClick(); AppHost.idle()
    }

    /** The photo cells that the list shows. */
    private fun cells(list: RecyclerView?): List<PhotoVH> =
        (0 until (list?.childCount ?: 0)).mapNotNull { list!!.getChildViewHolder(list.getChildAt(it)) as? PhotoVH }

    /**
     * The device's Wi-Fi, validated and not blocked, told to every network callback as the system does (Robolectric
     * reports neither the capabilities nor the blocked status of its default network by itself).
     */
    private fun wifiUp() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        for (c in intArrayOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
            NetworkCapabilities.NET_CAPABILITY_FOREGROUND, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            ShadowNetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED)) shadowOf(caps).addCapability(c)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        for (callback in shadowOf(cm).networkCallbacks) {
            callback.onBlockedStatusChanged(cm.activeNetwork!!, false)
            callback.onCapabilitiesChanged(cm.activeNetwork!!, caps)
        }
    }

    private fun checksum(file: File) = "sha1:" + Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(file.readBytes()))

    @Test
    fun uploadingASelectedPhotoNowSendsItWhileAutoUploadIsOff() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkCallbacksEnabled(true)
        // The app runs in its default process, named for its package as on a device (WorkManager runs work only there).
        app.applicationInfo.processName = app.packageName
        ShadowApplication.setProcessName(app.packageName)
        media.add("DCIM/Camera", "IMG_5.jpg")
        val photo = checksum(File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_5.jpg"))
        val nav = signIn("b5")
        assertFalse(Prefs.isAutouploadEnabled)
        val timeline = { cells(find<TimelineFragment>(nav)?.view?.findViewById(R.id.recycler_view)) }
        frames(60) { timeline().isNotEmpty() }
        timeline()[0].itemView.performLongClick(); AppHost.idle()
        clickIn<TimelineFragment>(nav, R.id.action_btn_more)
        clickIn<TimelineActionSheet>(nav, R.id.action_upload)
        val owner = store.userByLogin("b5").get("id").asString
        AppHost.waitFor(60) {
            wifiUp()
            store.list("photo_items").any { it.get("owner").asString == owner && it.get("checksum").asString == photo }
        }
    }
}
