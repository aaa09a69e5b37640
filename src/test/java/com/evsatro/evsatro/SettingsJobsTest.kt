/*
 * Tests the More tab and settings in Robolectric: logout, the operator web page, feedback, PIN and
 * biometrics, backup folders, theme and About. Each test signs in through an AppHost helper such
 * as more or settings, opens screens with open or click, and checks Prefs, shadows or the
 * backend's store. The PIN helpers start the screen that the activity asked for and click keypad
 * digits. nextStart simulates a relaunch from the background so the app asks for the PIN again.
 * MediaStoreProvider gives Robolectric a media provider backed by SQLite in memory;
 * PhotoUploadShareJobsTest registers it too.
 */
package com.evsatro.evsatro

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.evsatro.AppHost.click
import com.evsatro.evsatro.AppHost.more
import com.evsatro.evsatro.AppHost.open
import com.evsatro.evsatro.AppHost.settings
import com.evsatro.evsatro.AppHost.shown
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.ui.more.WebViewFragment
import com.evsatro.evsatro.ui.more.about.AboutFragment
import com.evsatro.evsatro.ui.more.about.FeedbackFragment
import com.evsatro.evsatro.ui.more.settings.bucket.BucketFragment
import com.evsatro.evsatro.ui.more.settings.theme.ThemeFragment
import com.evsatro.evsatro.work.Prefs
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.telkomsigma.mobilecloudbisnis.BuildConfig
import com.telkomsigma.mobilecloudbisnis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Settings, about, feedback, PIN and backup jobs from the start (signed in, More tab), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    companion object {
        /**
         * Started once for the class; each test uses its own login.
         */
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    /**
     * Runs after every test, so a PIN or setting made by one login does not carry into the next
     * sign-in.
     */
    @After fun signOut() = AppHost.signOut()

    /** The PIN screen that the activity asked for, started. */
    private fun pinScreen(from: Activity): Activity = AppHost.startNext(from).get()

    /** Types each code on the PIN keypad (key views pin_0 .. pin_9). */
    private fun type(pin: Activity, vararg codes: String) {
        // Indexed by digit value: '7' - '0' = 7 picks R.id.pin_7. Only characters '0' to '9' are
        // valid; any other gives an index outside 0..9 and throws.
        val keys = intArrayOf(R.id.pin_0, R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4, R.id.pin_5, R.id.pin_6, R.id.pin_7, R.id.pin_8, R.id.pin_9)
        // Each string is one full entry, so creating a PIN passes the code twice and changing it
        // passes old, new and new.
        for (code in codes) for (digit in code) {
            pin.findViewById<View>(keys[digit - '0']).performClick()
            AppHost.idle()
        }
    }

    /**
     * The next start from the launcher, after the app went to the background: a device has stopped the activities of
     * this session by then, which Robolectric leaves started, so the app's count of started activities is set back.
     */
    private fun nextStart(): Activity {
        (RuntimeEnvironment.getApplication() as App).startedActivityCount = 0
        // The launcher activity hands on to the next screen, and pinScreen then takes that
        // screen's next start.
        return AppHost.startNext(AppHost.start(AppHost.launcherIntent()).get()).get()
    }

    private fun grantMedia() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)

    /**
     * Created on first use, so only tests that add media register it for the MediaStore authority.
     */
    private val media by lazy { Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY) }

    /**
     * The device's MediaStore (Robolectric has none): images with their folders (buckets) in an SQLite table, files on
     * the emulated external storage; queried with the paging, grouping and sorting arguments the photo scanner sends.
     */
    class MediaStoreProvider : ContentProvider() {
        /**
         * A null path gives an in-memory database that belongs to this provider instance and is
         * lost with it.
         */
        private val db = SQLiteDatabase.create(null)

        override fun onCreate(): Boolean {
            // Both tables share one schema; add only ever writes to images.
            for (table in listOf("images", "video")) db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY, _data TEXT, " +
                "mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER, date_added INTEGER, " +
                "date_modified INTEGER, width INTEGER, height INTEGER, _size INTEGER)")
            return true
        }

        /** Writes a JPEG into the folder (relative to the external storage) and adds it as the camera would. */
        fun add(folder: String, name: String): Uri {
            // The parent folders are created first, since the write below fails without them.
            val file = File(Environment.getExternalStorageDirectory(), "$folder/$name").apply { parentFile!!.mkdirs() }
            // each photo its own colour, so that its bytes tell it apart
            val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(name.hashCode() or Color.BLACK) }
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            val now = System.currentTimeMillis()
            val id = db.insert("images", null, ContentValues().apply {
                // bucket_id is the hash of the parent path, so files in one folder share a bucket.
                // datetaken is in milliseconds while date_added and date_modified are in seconds.
                put("_data", file.path); put("mime_type", "image/jpeg"); put("bucket_id", file.parent!!.hashCode().toString())
                // bucket_display_name is the last folder name, e.g. "Camera" for DCIM/Camera.
                put("bucket_display_name", file.parentFile!!.name); put("datetaken", now); put("date_added", now / 1000)
                put("date_modified", now / 1000); put("width", 8); put("height", 6); put("_size", file.length())
            })
            // The row id becomes the last path segment, which openFile later reads back.
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            // Observers of the URI are told, so they can query again and find the new photo.
            context!!.contentResolver.notifyChange(uri, null)
            return uri
        }

        private fun table(uri: Uri) = uri.pathSegments[1]

        override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, signal: CancellationSignal?): Cursor {
            val args = queryArgs ?: Bundle()
            // Paging becomes SQLite's "offset,count" form: offset 20 and limit 10 give "20,10". A
            // missing offset reads as 0, and an offset without a limit is ignored.
            val limit = if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT))
                "${args.getInt(ContentResolver.QUERY_ARG_OFFSET)},${args.getInt(ContentResolver.QUERY_ARG_LIMIT)}" else null
            // A null projection selects all columns; grouping and sorting pass through as raw SQL,
            // and HAVING is never set.
            return SQLiteQueryBuilder().apply { tables = table(uri) }.query(db, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), args.getString(ContentResolver.QUERY_ARG_SQL_GROUP_BY),
                null, args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit)
        }

        /**
         * Calls with the older argument list are mapped into a Bundle, with no limit or grouping.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            query(uri, projection, Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
            }, null)

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            db.query(table(uri), arrayOf("_data"), "_id = ?", arrayOf(uri.lastPathSegment), null, null, null).use {
                // An unknown id throws IllegalStateException instead of returning a descriptor.
                check(it.moveToFirst()) { "no such item: $uri" }
                // Opened read-only whatever mode is asked for.
                ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY)
            }

        /**
         * Every URI reports JPEG, including video ones.
         */
        override fun getType(uri: Uri): String = "image/jpeg"
        /**
         * Writes through the resolver do nothing: insert returns null, and update and delete
         * report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    }

    @Test
    fun logoutFromTheMoreToolbarEndsTheSession() {
        val nav = more("settings-a4")
        val token = Prefs.getToken()
        click(nav, R.id.toolbar_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Both must hold: the local token is gone and the backend no longer maps the old token to
        // a user.
        AppHost.waitFor { Prefs.getToken() == null && AppHost.backend!!.store.userForToken(token) == null }
        // After logout the next activity must be the login screen.
        AppHost.waitFor { shadowOf(nav).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
    }

    @Test
    fun operatorAccountPageOpensFromMore() {
        val account = AppHost.backend!!.store.table("keyvalue")
        // Enables the page, points it at the backend's /operator/, with an empty blacklist and no
        // cookie authentication.
        account["android_indihome_account"] = JsonObject().apply {
            addProperty("isEnabled", true)
            addProperty("url", AppHost.backend!!.url("/operator/"))
            add("blacklist", JsonArray())
            addProperty("authByCookie", false)
        }
        val nav = more("settings-f9")
        val page = open<WebViewFragment>(nav, R.id.more_extra_web_page)
        val web = page.requireView().findViewById<WebView>(R.id.webView)
        // Only the URL the WebView was asked to load is checked; Robolectric renders no page.
        AppHost.waitFor { shadowOf(web).lastLoadedUrl?.contains("/operator/") == true }
        // The section title must be shown in the More screen's texts.
        assertTrue(AppHost.texts(nav).contains(nav.getString(R.string.a_indihomeAccount_section)))
    }

    @Test
    fun feedbackIsSentWithTheLogs() {
        val nav = more("settings-f6")
        open<AboutFragment>(nav, R.id.more_about)
        open<FeedbackFragment>(nav, R.id.send_feedback)
        val send = nav.findViewById<View>(R.id.toolbar_send)
        nav.findViewById<EditText>(R.id.feedback_message).setText("Backup stops at night")
        // Send stays disabled with a message but no email, and with an address lacking a top-level
        // domain. The full address is then sent without asserting the enabled state.
        assertFalse(send.isEnabled)
        nav.findViewById<EditText>(R.id.feedback_email).setText("settings-f6@example")
        assertFalse(send.isEnabled)
        nav.findViewById<EditText>(R.id.feedback_email).setText("settings-f6@example.com")
        send.performClick()
        val store = AppHost.backend!!.store
        // The row must carry the exact comment and a log_blob field, i.e. the logs went with it.
        AppHost.waitFor { store.list("feedback").any { it.get("comment").asString == "Backup stops at night" && it.has("log_blob") } }
    }

    @Test
    fun pinIsCreatedAndChangedInSettings() {
        val nav = settings("settings-a5")
        click(nav, R.id.enable_pin)
        // Creating takes the code twice; it must then be stored in Prefs.
        type(pinScreen(nav), "1234", "1234")
        assertEquals("1234", Prefs.getPinCode())
        click(nav, R.id.change_pin)
        val change = pinScreen(nav)
        // Changing takes the old code, then the new one twice.
        type(change, "1234", "5678", "5678")
        assertEquals("5678", Prefs.getPinCode())
        assertEquals(Activity.RESULT_OK, shadowOf(change).resultCode)
    }

    @Test
    fun pinIsAskedOnTheNextStartAndAWrongOneIsRefused() {
        val nav = settings("settings-a5e")
        click(nav, R.id.enable_pin)
        type(pinScreen(nav), "2580", "2580")
        val pin = pinScreen(nextStart())
        type(pin, "1111")
        // A wrong code replaces the title with the invalid-code text and leaves the screen open.
        assertEquals(pin.getString(R.string.l_security_invalidCode), pin.findViewById<TextView>(R.id.pin_title).text.toString())
        assertFalse(pin.isFinishing)
        type(pin, "2580")
        // The right code finishes the PIN screen with RESULT_OK.
        assertTrue(pin.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pin).resultCode)
    }

    @Test
    fun biometricsUnlockOnTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        // The shadow reports that biometrics can authenticate, so the option can be enabled.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val nav = settings("settings-a5b")
        click(nav, R.id.enable_biometric)
        // Enabling biometrics also requires creating a PIN.
        type(pinScreen(nav), "1357", "1357")
        assertTrue(Prefs.isBiometricEnabled())
        val pin = pinScreen(nextStart())
        AppHost.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A successful prompt must close the PIN screen without any typing.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        AppHost.waitFor { pin.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(pin).resultCode)
    }

    @Test
    fun foldersChosenForBackupAreStored() {
        grantMedia()
        // Two images in different folders give two buckets.
        media.add("DCIM/Camera", "IMG_1.jpg")
        media.add("Pictures/Screenshots", "Screenshot_1.jpg")
        val nav = settings("settings-b4")
        val folders = open<BucketFragment>(nav, R.id.layoutAutoUploadFolders)
        AppHost.waitFor { folders.adapter.items.size == 2 }
        val list = nav.findViewById<RecyclerView>(R.id.recycler_view)
        // An exact 1000×2000 measure and layout creates view holders; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        // indexOfFirst gives -1 if the bucket is missing, and the lookup below then throws.
        val screenshots = folders.adapter.items.indexOfFirst { it.item.name == "Screenshots" }
        // The Screenshots folder starts out excluded from backup.
        assertFalse(folders.adapter.items[screenshots].enabled)
        list.findViewHolderForAdapterPosition(screenshots)!!.itemView.findViewById<View>(R.id.content_view).performClick()
        // Advances the main looper's clock 3 seconds, so tasks delayed up to that long run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Every bucket, Camera included, must end up enabled.
        AppHost.waitFor { PhotoManager.timeline.getBucketListObservable().blockingFirst().all { it.isEnabled } }
    }

    @Test
    fun darkThenLightThemeArePickedInSettings() {
        val nav = settings("settings-f1")
        open<ThemeFragment>(nav, R.id.color_theme)
        click(nav, R.id.dark_img)
        AppHost.waitFor { Prefs.preferences.getBoolean("dark_theme_enabled", false) }
        // The dark choice must switch the process-wide night mode to YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The theme change may recreate the screen.
        click(AppHost.resumedWith(R.id.light_img), R.id.light_img)
        AppHost.waitFor { !Prefs.preferences.getBoolean("dark_theme_enabled", true) }
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // Night mode is static process state, so it is put back for the tests that follow.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun aboutShowsTheVersionAndClearsTheCache() {
        val nav = more("settings-f4")
        // What clearing deletes: the cache folder of the app's context (appContext, the process's App) and the files
        // library's cache folder.
        val temp = File(appContext.cacheDir, "temp.bin").apply { writeText("temp") }
        // The second file goes into the files library's own cache folder.
        val cached = File(FileManager.cache.getAndCreateCacheDirPath(), "doc.txt").apply { writeText("doc") }
        open<AboutFragment>(nav, R.id.more_about)
        // The version name from BuildConfig must appear on the About screen.
        assertTrue(AppHost.texts(nav).contains(BuildConfig.VERSION_NAME))
        click(nav, R.id.clear_cache)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Both files must be deleted after confirming.
        AppHost.waitFor { !temp.exists() && !cached.exists() }
    }

    @Test
    fun feedbackKeepsAnAmpersandInTheComment() {
        val nav = more("settings-f7")
        open<AboutFragment>(nav, R.id.more_about)
        open<FeedbackFragment>(nav, R.id.send_feedback)
        // '&', '=' and '+' have meaning in form and URL encoding; an exact match shows they reach
        // the backend unchanged.
        nav.findViewById<EditText>(R.id.feedback_message).setText("Photos & videos = 1+1")
        nav.findViewById<EditText>(R.id.feedback_email).setText("settings-f7@example.com")
        nav.findViewById<View>(R.id.toolbar_send).performClick()
        AppHost.waitFor { AppHost.backend!!.store.list("feedback").any { it.get("comment").asString == "Photos & videos = 1+1" } }
    }
}
