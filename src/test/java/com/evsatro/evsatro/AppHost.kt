package com.evsatro.evsatro

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.storage.StorageManager
import android.provider.ContactsContract
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.BackendServer
import backend.TestFiles
import app.ui.shared.OperationState
import backend.TestPhotos
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.utils.NetworkMonitor
import com.evsatro.evsatro.tool.cache
import com.evsatro.evsatro.ui.files.operations.FilesBlockingOperationHandler
import com.evsatro.evsatro.ui.files.FilesActionSheet
import com.evsatro.evsatro.ui.files.FilesHomeFragment
import com.evsatro.evsatro.ui.files.wizard.FilesWizardActionSheet
import com.evsatro.evsatro.ui.more.MoreHomeFragment
import com.evsatro.evsatro.ui.more.settings.SettingsFragment
import com.evsatro.evsatro.ui.photos.PhotosHomeFragment
import com.evsatro.evsatro.ui.photos.family.ManageFamilyFragment
import com.evsatro.evsatro.work.Prefs
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.telkomsigma.mobilecloudbisnis.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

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
     * The device's Wi-Fi, validated and not blocked, told to every network callback as the system does (Robolectric
     * reports neither the capabilities nor the blocked status of its default network by itself).
     */
    fun wifiUp() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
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

    /**
     * Ends the photo and contacts libraries' sessions within the test that started them (@After), as logout does: their
     * receivers belong to that test's app, and each keeps its first user until it is logged out.
     */
    fun signOut() {
        // A file operation's end still on its way reaches the app first: a post left in this test's main looper is
        // dropped with it, and the shared state, keeping it pending, would deliver no later operation's end.
        waitFor { FilesBlockingOperationHandler.state.value?.content !is OperationState.Success<*> }
        // the image requests' headers, with this session's token, as the app's logout drops them
        cache = null
        // off the main thread, as the app's logout runs it (its first steps touch the database)
        if (PhotoManager.isPreparedToWork) io.reactivex.Completable.defer { PhotoManager.handleLogout() }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingAwait(20, TimeUnit.SECONDS)
        if (ContactManager.isPreparedToWork) ContactManager.handleLogout().blockingAwait(20, TimeUnit.SECONDS)
    }

    /** The launcher intent that the manifest declares, as the home screen sends it. */
    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(query, 0).single().activityInfo
        return Intent(query).setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Starts the activity that the intent resolves to, as the system does, through its whole start, and runs the main
     * looper. Every app start comes here first, so here Robolectric's activity check goes on: as on a device, what the
     * app starts must resolve through the manifest (or the device's packages), else ActivityNotFoundException.
     */
    fun start(intent: Intent): ActivityController<Activity> {
        val app = RuntimeEnvironment.getApplication()
        if (device !== app) systemApps(app)
        shadowOf(app).checkActivities(true)
        val info = app.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
            ?: throw ActivityNotFoundException("No activity for $intent")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        if (tracked.add(app)) app.registerActivityLifecycleCallbacks(resumed)
        return Robolectric.buildActivity(type, Intent(intent).setClassName(info.packageName, info.name)).setup().also { idle() }
    }

    /** The activities that are resumed now, those of earlier tests' apps too (recreated ones included). */
    private val resumed = object : Application.ActivityLifecycleCallbacks {
        val activities = mutableSetOf<Activity>()
        override fun onActivityResumed(activity: Activity) { activities += activity }
        override fun onActivityPaused(activity: Activity) { activities -= activity }
        override fun onActivityCreated(activity: Activity, state: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) { activities -= activity }
    }
    private val tracked = mutableSetOf<Application>()

    /** The resumed activity that shows this view, once there is one (a screen may be recreated meanwhile). */
    fun resumedWith(id: Int): Activity {
        var found: Activity? = null
        waitFor(30) { found = resumed.activities.lastOrNull { it.findViewById<View>(id) != null }; found != null }
        return found!!
    }

    /** The app's screens go to the background (stopped), as when the user turns to another app. */
    fun background() = stop(resumed.activities.toList(), destroy = false)

    /** Finished screens end as the system ends them (Robolectric leaves a finished activity resumed, collecting events). */
    fun endFinished() = stop(resumed.activities.filter { it.isFinishing }, destroy = true)

    private fun stop(activities: List<Activity>, destroy: Boolean) {
        val instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        for (activity in activities) {
            instrumentation.callActivityOnPause(activity)
            instrumentation.callActivityOnStop(activity)
            if (destroy) instrumentation.callActivityOnDestroy(activity)
        }
        idle()
    }

    private var device: Application? = null

    /**
     * The system's own activities that a phone has for what the app asks of it: the documents picker, the share
     * chooser and the settings pages; and the battery state, which a phone always keeps as a sticky broadcast.
     */
    private fun systemApps(app: Application) {
        device = app
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        installed("com.android.documentsui/.picker.PickActivity", IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE),
            IntentFilter(Intent.ACTION_OPEN_DOCUMENT, "*/*").apply { addCategory(Intent.CATEGORY_OPENABLE) })
        installed("android/com.android.internal.app.ChooserActivity", IntentFilter(Intent.ACTION_CHOOSER))
        installed("com.android.settings/.Settings", IntentFilter(Settings.ACTION_SETTINGS), IntentFilter(StorageManager.ACTION_MANAGE_STORAGE),
            *listOf(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .map { IntentFilter(it).apply { addDataScheme("package") } }.toTypedArray())
    }

    /** An app on the device whose activity ("package/class", a class of ".X" in the package) answers the filters. */
    fun installed(activity: String, vararg filters: IntentFilter) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val component = ComponentName.createRelative(activity.substringBefore('/'), activity.substringAfter('/'))
        pm.addActivityIfNotPresent(component)
        for (f in filters) pm.addIntentFilterForActivity(component, f.apply { addCategory(Intent.CATEGORY_DEFAULT) })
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

    // Helpers that the job test classes share (import com.evsatro.evsatro.AppHost.x to call them as their own).

    val store get() = backend!!.store

    /** The id of the user of this login on the stand-in. */
    fun uid(login: String): String = store.userByLogin(login).get("id").asString

    /** The checksums of the photos in the account of this login on the backend. */
    fun photoChecksums(login: String) = store.list("photo_items").filter { it.get("owner").asString == uid(login) }.map { it.get("checksum").asString }

    /** Waits as waitFor does, letting the clock run so that layout passes (frames) happen too. */
    fun frames(seconds: Int = 20, condition: () -> Boolean) =
        waitFor(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }

    /** Signs in, then closes the subscriptions offer that opens on login, as a user does with back. */
    fun signInPastOffer(login: String): Activity {
        val nav = signIn(login)
        waitFor { "Subscriptions" in texts(nav) }
        (nav as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        idle()
        return nav
    }

    /** Signs in as the login past the offer and opens the More tab. */
    fun more(login: String): Activity {
        val nav = signInPastOffer(login)
        click(nav, R.id.fragment_more)
        waitFor { shown(nav) is MoreHomeFragment }
        return nav
    }

    fun settings(login: String): Activity = more(login).also { open<SettingsFragment>(it, R.id.more_settings) }

    /** The screen the More tab shows now. */
    fun shown(nav: Activity): Fragment? {
        var f: Fragment? = (nav as FragmentActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        while (true) {
            f = f?.childFragmentManager?.primaryNavigationFragment
                ?: f?.childFragmentManager?.fragments?.firstOrNull { it is NavHostFragment }
                ?: return f
        }
    }

    fun click(nav: Activity, id: Int) {
        nav.findViewById<View>(id).performClick()
        idle()
    }

    /** The Photos tab's page: 0 search, 1 timeline, 2 albums. */
    fun photosPage(nav: Activity) = find<PhotosHomeFragment>(nav)?.view?.findViewById<ViewPager>(R.id.pager)?.currentItem

    /**
     * Once the Photos tab shows its timeline (the page it opens on) or already this page, taps its toolbar's search or
     * albums button and waits for that page.
     */
    fun photosPage(nav: Activity, button: Int) {
        val page = if (button == R.id.toolbar_btn_search) 0 else 2
        frames { photosPage(nav) == 1 || photosPage(nav) == page }
        click(nav, button)
        frames { photosPage(nav) == page }
    }

    /** Opens a More entry and waits for its screen. */
    inline fun <reified T : Fragment> open(nav: Activity, id: Int): T {
        click(nav, id)
        waitFor { shown(nav) is T }
        return shown(nav) as T
    }

    /** The destination shown in the selected tab's own navigation graph. */
    fun tabDestination(nav: FragmentActivity): Int? {
        fun hosts(fm: FragmentManager): List<NavHostFragment> =
            fm.fragments.filter { it.isVisible }.flatMap { listOfNotNull(it as? NavHostFragment) + hosts(it.childFragmentManager) }
        return hosts(nav.supportFragmentManager).lastOrNull()?.navController?.currentDestination?.id
    }

    fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    inline fun <reified T : Fragment> find(nav: Activity): T? = all((nav as FragmentActivity).supportFragmentManager).filterIsInstance<T>().firstOrNull()

    /** The view of this id that is on screen (several screens' views may share the id), or null. */
    fun shown(v: View, id: Int): View? = when {
        v.id == id && v.isShown -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { shown(v.getChildAt(it), id) }
        else -> null
    }

    /** Clicks the view of this id once it is on screen. */
    @JvmName("clickShown")
    fun Activity.click(id: Int) {
        waitFor { shown(window.decorView, id) != null }
        shown(window.decorView, id)!!.performClick(); idle()
    }

    /** Clicks the view of this id in this fragment (pager pages and screens repeat ids) once it is shown. */
    fun Fragment.click(id: Int) {
        waitFor { view?.findViewById<View>(id)?.isShown == true }
        requireView().findViewById<View>(id).performClick(); idle()
    }

    /** Lays the list out as a frame would (Robolectric runs no layout pass for it by itself). */
    fun layOut(list: RecyclerView) {
        val w = list.width.coerceAtLeast(320); val h = list.height.coerceAtLeast(480)
        list.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.left + w, list.top + h)
    }

    /** The row of this list whose view of this id shows this text, once it is laid out. */
    fun row(list: RecyclerView, textId: Int, text: String): View {
        fun find() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(textId)?.text?.toString() == text }
        waitFor(60) { layOut(list); find() != null }
        return find()!!
    }

    /** Signs out as a user does, by the More tab's logout, confirmed, until the photo library has logged out. */
    fun signOutFromMore(nav: Activity) {
        click(nav, R.id.fragment_more)
        waitFor { shown(nav) is MoreHomeFragment }
        click(nav, R.id.toolbar_logout)
        positive()
        waitFor { !PhotoManager.isPreparedToWork && shadowOf(nav).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        endFinished()
    }

    /** Answers the latest dialog with its positive button. */
    fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun jpeg(width: Int = 64): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    /** Seeds photos for the user of this login and returns their ids. */
    fun seedPhotos(login: String, count: Int): List<String> =
        (1..count).map { TestPhotos.add(backend!!, uid(login), jpeg(), "IMG_$it.jpg") }

    /** Seeds an album of the user of this login holding the given items; returns its id. */
    fun seedAlbum(login: String, name: String, items: List<String> = emptyList(), type: String = "simple", smartAlg: String = ""): String {
        val album = JsonObject().apply {
            addProperty("owner", uid(login))
            addProperty("created", store.now()); addProperty("updated", store.now())
            addProperty("description", name); addProperty("type", type)
            addProperty("smart_alg", smartAlg); addProperty("shared_edit", false)
            add("items", JsonArray().also { a -> items.forEach { id -> a.add(JsonObject().apply { addProperty("id", id); addProperty("added", store.now()) }) } })
        }
        return store.insert("photo_albums", album).get("id").asString
    }

    /** Signs in past the offer and opens a tab with its bottom navigation item. */
    fun openTab(login: String, tab: Int): Activity {
        val nav = signInPastOffer(login)
        nav.findViewById<View>(tab).performClick()
        idle()
        return nav
    }

    fun addContact(name: String, phone: String, accountType: String? = null): Long {
        val app = RuntimeEnvironment.getApplication()
        val raw = ContentValues().apply {
            put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
            put(ContactsContract.RawContacts.ACCOUNT_NAME, accountType?.let { "me" })
        }
        val id = app.contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw)!!.lastPathSegment!!.toLong()
        for ((mime, value) in listOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE to name,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE to phone)) {
            app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, id)
                put(ContactsContract.Data.MIMETYPE, mime)
                put(ContactsContract.Data.DATA1, value)
            })
        }
        return id
    }

    /** Full names of the cards in the user's books on the stand-in, "-" marking a deleted one, sorted. */
    fun bookCards(login: String): List<String> {
        val user = uid(login)
        return store.table("contact_books").filterKeys { it.startsWith("$user/") }.values
            .flatMap { it.getAsJsonObject("cards").entrySet() }.map { it.value.asJsonObject }
            .map { (if (it.has("deleted") && !it.get("deleted").isJsonNull) "-" else "") + it.getAsJsonObject("card").get("full_name").asString }
            .sorted()
    }

    /** Display names of the device's contacts, sorted. */
    fun deviceNames(): List<String> =
        RuntimeEnvironment.getApplication().contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf("data1"), "mimetype = ?",
            arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE), null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }.sorted()

    fun deleteContact(rawId: Long) {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id = ?", arrayOf(rawId.toString()))
        resolver.delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id = ?", arrayOf(rawId.toString()))
    }

    /** Clicks the first row of the screen's list once it is shown. */
    fun clickFirstRow(nav: Activity) {
        waitFor { nav.findViewById<RecyclerView>(R.id.contacts_rv)?.findViewById<View>(R.id.contentView) != null }
        nav.findViewById<RecyclerView>(R.id.contacts_rv).findViewById<View>(R.id.contentView).performClick()
        idle()
    }

    /** The user's files on the stand-in, by path. */
    fun tree(login: String) = store.table("fs:" + uid(login))

    fun folder(login: String, path: String) {
        val now = store.now()
        tree(login)[path] = JsonObject().apply {
            addProperty("path", path); addProperty("folder", true); addProperty("created", now)
            addProperty("modified", now); addProperty("version", now); addProperty("deleted", false)
        }
    }

    /** Seeds the user's files (a path ending in "/" is a folder), signs in past the offer and opens the Files tab, past the wizard. */
    fun filesTab(login: String, vararg paths: String): Activity = filesTab(login, paths.associateWith { it.toByteArray() })

    /** Seeds the user's files with their contents, signs in past the offer and opens the Files tab, past the wizard. */
    fun filesTab(login: String, files: Map<String, ByteArray>): Activity {
        for ((p, data) in files) {
            if (p.endsWith("/")) folder(login, p.trimEnd('/')) else TestFiles.write(backend!!, uid(login), p, data)
        }
        val nav = signInPastOffer(login)
        nav.findViewById<View>(R.id.fragment_files).performClick()
        continueWizard(nav)
        waitFor { find<FilesHomeFragment>(nav) != null && row(nav, files.keys.first().trimEnd('/').substringAfterLast('/')) != null }
        return nav
    }

    /** Waits for the files wizard and presses its continue button, and again on its import page, until it closes. */
    fun continueWizard(nav: Activity) {
        waitFor { find<FilesWizardActionSheet>(nav)?.view?.findViewById<View>(R.id.continue_btn)?.hasOnClickListeners() == true }
        find<FilesWizardActionSheet>(nav)!!.requireView().findViewById<View>(R.id.continue_btn).performClick()
        idle()
        if (find<FilesWizardActionSheet>(nav) == null) return
        waitFor { find<FilesWizardActionSheet>(nav)!!.requireView().findViewById<View>(R.id.go_to_import).isShown }
        find<FilesWizardActionSheet>(nav)!!.requireView().findViewById<View>(R.id.continue_btn).performClick()
        idle()
    }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The row of the files list (the home one unless another is given) whose texts include the name. */
    fun row(nav: Activity, name: String, screen: Fragment? = find<FilesHomeFragment>(nav)): View? {
        val list = screen?.view?.findViewById<RecyclerView>(R.id.recycler_view) ?: return null
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { name in texts(it) }
    }

    /** Taps (or long-taps) the row's clickable area. */
    fun tap(row: View?, long: Boolean = false) {
        val area = row!!.findViewById<View>(R.id.layout_clickable)
        if (long) area.performLongClick() else area.performClick()
        idle()
    }

    /** Opens the row's action sheet (its dots button) and clicks one of its actions. */
    fun action(nav: Activity, name: String, id: Int) {
        all((nav as FragmentActivity).supportFragmentManager).filterIsInstance<FilesActionSheet>().forEach { it.dismiss() }
        idle()
        row(nav, name)!!.findViewById<View>(R.id.button_show_actions).performClick()
        idle()
        find<FilesActionSheet>(nav)!!.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /** The family that the user of this login owns on the stand-in, or null. */
    fun family(login: String): JsonObject? = store.list("families").singleOrNull { it.get("owner_id").asString == uid(login) }

    /**
     * Creates the family as a user with none does: the More tab, its family banner, then the offer's create button.
     * Returns the family on the stand-in, once the family's photos are shown.
     */
    fun createFamily(nav: Activity, login: String): JsonObject {
        click(nav, R.id.fragment_more)
        nav.click(R.id.family_banner)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        positive()
        frames(30) { family(login) != null && shown(nav) is PhotosHomeFragment }
        return family(login)!!
    }

    /** The More tab again (from the family's photos: More's home), then the family banner's manage button: the members list. */
    fun familyMembers(nav: Activity): RecyclerView {
        click(nav, R.id.fragment_more)
        frames { shown(nav) is MoreHomeFragment && nav.findViewById<View>(R.id.family_banner_btn).hasOnClickListeners() }
        click(nav, R.id.family_banner_btn)
        waitFor { shown(nav) is ManageFamilyFragment }
        return shown(nav)!!.requireView().findViewById(R.id.members_rv)
    }

    /** The member list's rows (the members, then the family's delete row), once one shows this text. */
    fun memberRows(list: RecyclerView, text: String): List<TextView> {
        fun rows() = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView as? TextView }
        frames { layOut(list); rows().any { it.text == text } }
        return rows()
    }

    /** The device's app storage has a few GB free (Robolectric's file system reports none). */
    fun freeSpace() = ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], 2_000_000, 1_000_000, 1_000_000)
}
