/*
 * Drives the app's own screens under Robolectric to check automatic photo upload. For each of two
 * logins the test signs in, opens Settings from the More tab, turns auto-upload on, adds a camera
 * photo and polls until the backend lists that photo's checksum for that login. The backend starts
 * once for the class, and every test ends with a sign-out. The first login signs out through the
 * More screen before the second signs in, so the last assertion can show that the second user's
 * photo stayed out of the first account.
 */
package com.evsatro.evsatro

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.provider.MediaStore
import androidx.fragment.app.FragmentActivity
import com.evsatro.evsatro.AppHost.click
import com.evsatro.evsatro.AppHost.shown
import com.evsatro.evsatro.AppHost.wifiUp
import com.evsatro.evsatro.ui.more.settings.SettingsFragment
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
import java.util.Base64

/** Automatic photo backup from the start: switched on in Settings, a new camera photo is uploaded to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AutoUploadJobTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    @After fun signOut() = AppHost.signOut()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the media provider is registered on first use inside the test, once Robolectric has
     * set up the application; it reuses the provider class declared in SettingsJobsTest.
     */
    private val media by lazy { Robolectric.setupContentProvider(SettingsJobsTest.MediaStoreProvider::class.java, MediaStore.AUTHORITY) }


    /** A new camera photo goes into the account signed in now, also after another user signed out in this process. */
    @Test
    fun newCameraPhotoIsBackedUpWhenAutoUploadIsOn() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkCallbacksEnabled(true)
        // This photo is already on the device before either account turns auto-upload on.
        media.add("DCIM/Camera", "IMG_1.jpg")
        // The app runs in its default process, named for its package as on a device (WorkManager runs work only there).
        app.applicationInfo.processName = app.packageName
        ShadowApplication.setProcessName(app.packageName)
        // After the loop this holds the checksum of IMG_3.jpg, the photo taken while autoupload-b3
        // was signed in.
        var last = ""
        for ((login, name) in listOf("autoupload-a" to "IMG_2.jpg", "autoupload-b3" to "IMG_3.jpg")) {
            val nav = AppHost.signInPastOffer(login) as FragmentActivity
            click(nav, R.id.fragment_more)
            click(nav, R.id.more_settings)
            AppHost.waitFor { shown(nav) is SettingsFragment }
            click(nav, R.id.layoutAutoUpload)
            // The click's effect on the stored preference is awaited, because the photo must
            // arrive only after auto-upload is on.
            AppHost.waitFor { Prefs.isAutouploadEnabled }
            media.add("DCIM/Camera", name)
            val photo = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/$name").readBytes()
            // The checksum is "sha1:" plus the URL-safe, padded Base64 of the file's SHA-1 digest.
            // It has to match the form that AppHost.photoChecksums returns.
            last = "sha1:" + Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(photo))
            // wifiUp runs on every poll, before the backend is asked again for this login's
            // checksums.
            AppHost.waitFor(60) {
                wifiUp()
                last in AppHost.photoChecksums(login)
            }
            // Only the first login signs out through the UI. The back press leaves Settings for
            // the More screen, where sign-out is done.
            if (login == "autoupload-a") {
                nav.onBackPressedDispatcher.onBackPressed()
                AppHost.signOutFromMore(nav)
            }
        }
        assertFalse(last in AppHost.photoChecksums("autoupload-a"))
    }
}
