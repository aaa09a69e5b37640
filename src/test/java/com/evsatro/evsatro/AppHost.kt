package com.evsatro.evsatro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import backend.BackendServer
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.utils.NetworkMonitor
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** Boots the app as a device does (App from the manifest, then its activities) against the backend stand-in. */
object AppHost {
    var backend: BackendServer? = null

    /**
     * Starts the stand-in and points the app at it; call before the app is created (@BeforeClass). One serves all the
     * test classes of a sandbox: the app's REST client keeps the address it was first built with.
     */
    fun startBackend(): BackendServer {
        backend?.let { return it }
        return BackendServer().start().also {
            backend = it
            System.setProperty("backend.url", it.url("/").trimEnd('/'))
        }
    }

    /**
     * The device as a phone has it: an ANDROID_ID, and an unmetered, not-roaming Wi-Fi (the photo client refuses
     * every request while roaming).
     */
    fun wifi() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        })
        NetworkMonitor::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
    }

    /**
     * Ends the photo and contacts libraries' sessions within the test that started them (@After), as logout does: their
     * receivers belong to that test's app, and each keeps its first user until it is logged out.
     */
    fun signOut() {
        if (PhotoManager.isPreparedToWork) PhotoManager.handleLogout().blockingAwait(20, TimeUnit.SECONDS)
        if (ContactManager.isPreparedToWork) ContactManager.handleLogout().blockingAwait(20, TimeUnit.SECONDS)
    }

    /** The launcher intent that the manifest declares, as the home screen sends it. */
    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(query, 0).single().activityInfo
        return Intent(query).setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Starts the activity that the intent names, through its whole start, and runs the main looper. */
    fun start(intent: Intent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().also { idle() }
    }

    /** Starts the next activity that this one started. */
    fun startNext(from: Activity): ActivityController<Activity> =
        start(shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing"))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /**
     * Signs in as a user does from the start: the launcher, onboarding's button, then LoginActivity's sign-in page,
     * which the test fetches as the web view would and whose redirect it hands to the web view's client. Returns the
     * activity that LoginActivity goes on to, started, once the profile's language is applied.
     */
    fun signIn(login: String): Activity {
        wifi()
        val main = start(launcherIntent()).get()
        main.findViewById<View>(R.id.btn_start).performClick()
        val loginActivity = startNext(main).get()
        val web = loginActivity.findViewById<WebView>(R.id.webView)
        waitFor { shadowOf(web).lastLoadedUrl != null }
        val page = URL(shadowOf(web).lastLoadedUrl + "&login=" + login).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val callback = page.getHeaderField("Location")
        page.disconnect()
        check(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, callback))
        waitFor { shadowOf(loginActivity).peekNextStartedActivity() != null }
        startNext(loginActivity)
        // The profile's language is applied once after sign-in, and that recreates the screen on show.
        waitFor { Prefs.getLanguage() != null }
        Thread.sleep(200); idle()
        return App.instance.currentActivity!!
    }

    /** The texts that are on screen in the activity's window, top to bottom. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown || !v.getGlobalVisibleRect(Rect())) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Draws the activity's window into a PNG. */
    fun savePng(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
