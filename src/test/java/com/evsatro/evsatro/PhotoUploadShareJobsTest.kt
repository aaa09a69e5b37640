/*
 * Drives the app in Robolectric through two photo jobs after sign-in: uploading photos picked on
 * the timeline while auto-upload is off, and sharing a picked search result by link. Each test
 * first seeds data, either JPEGs added through the MediaStoreProvider of SettingsJobsTest or
 * photos written straight to the backend. It then signs in and selects cells with a long press
 * followed by plain clicks. Finally it opens the action sheet or share flow through clickIn and
 * checks the backend's store. Fragments are found by walking every FragmentManager recursively, so
 * sheets and nested children are included. The backend starts once per class, the process name is
 * reset before every test, and every test ends with AppHost.signOut.
 */
package com.evsatro.evsatro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Environment
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import backend.TestPhotos
import com.evsatro.evsatro.AppHost.frames
import com.evsatro.evsatro.AppHost.jpeg
import com.evsatro.evsatro.AppHost.layOut
import com.evsatro.evsatro.AppHost.row
import com.evsatro.evsatro.AppHost.signInPastOffer
import com.evsatro.evsatro.AppHost.store
import com.evsatro.evsatro.AppHost.wifiUp
import com.evsatro.evsatro.ui.photos.search.SearchFragment
import com.evsatro.evsatro.ui.photos.share.CreateLinkFragment
import com.evsatro.evsatro.ui.photos.share.LinkCreatedFragment
import com.evsatro.evsatro.ui.photos.timeline.PhotoVH
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import org.junit.After
import org.junit.Before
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
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.security.MessageDigest
import java.time.Year
import java.time.ZoneOffset
import java.util.Base64

/** Uploading selected photos now and sharing selected photos by link, from the start (signed in, Photos tab). */
@RunWith(RobolectricTestRunner::class)
class PhotoUploadShareJobsTest {
    companion object {
        /**
         * Runs once for the class, so both tests share one backend and its store; they keep apart
         * by using different logins.
         */
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    /**
     * The app runs in its default process, named for its package as on a device (WorkManager runs work only there); set
     * before every test, as the WorkManager that an earlier test of the class started is kept.
     */
    @Before fun defaultProcess() {
        app.applicationInfo.processName = app.packageName
        ShadowApplication.setProcessName(app.packageName)
    }

    /**
     * Runs after every test, including one that failed midway.
     */
    @After fun signOut() = AppHost.signOut()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created on first use, so the provider is registered only in a test that adds media; its
     * images live in an in-memory SQLite table.
     */
    private val media by lazy { Robolectric.setupContentProvider(SettingsJobsTest.MediaStoreProvider::class.java, MediaStore.AUTHORITY) }

    private fun fragments(nav: Activity): List<Fragment> {
        // Flattens depth-first, with each fragment followed by all of its children: fragments A
        // (with child B) and C give [A, B, C].
        fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        return all((nav as FragmentActivity).supportFragmentManager)
    }

    /**
     * Takes the last fragment of the type that still has a view, so one whose view was destroyed
     * is passed over; null when there is none.
     */
    private inline fun <reified T : Fragment> find(nav: Activity): T? = fragments(nav).filterIsInstance<T>().lastOrNull { it.view != null }

    /** Clicks the view of this id in the sheet (or other fragment) of this type once it is shown. */
    private inline fun <reified T : Fragment> clickIn(nav: Activity, id: Int) {
        // isShown requires the view and all its ancestors to be visible and attached, so the click
        // waits until the fragment is really on screen.
        frames { find<T>(nav)?.view?.findViewById<View>(id)?.isShown == true }
        // The lookup is repeated because the condition above only polled; `!!` throws if the
        // fragment went away in between.
        find<T>(nav)!!.requireView().findViewById<View>(id).performClick(); AppHost.idle()
    }

    /** The photo cells that the list shows. */
    private fun cells(list: RecyclerView?): List<PhotoVH> =
        (0 until (list?.childCount ?: 0)).mapNotNull { list!!.getChildViewHolder(list.getChildAt(it)) as? PhotoVH }


    /** Clicks the view of this id once it is on screen. */
    private fun Activity.click(id: Int) {
        // The same wait as clickIn, but over the whole activity, where findViewById returns the
        // first view with this id in the hierarchy.
        frames { findViewById<View>(id)?.isShown == true }
        findViewById<View>(id).performClick(); AppHost.idle()
    }

    /** The resumed fragment of this type, once there is one. */
    private inline fun <reified T : Fragment> Activity.resumed(): T {
        // The lookup is repeated after the wait; the cast cannot fail because the predicate
        // already checked the type.
        AppHost.waitFor { fragments(this).any { it is T && it.isResumed } }
        return fragments(this).first { it is T && it.isResumed } as T
    }

    /**
     * "sha1:" plus the URL-safe Base64 of the SHA-1 of the whole file, padding kept: 20 digest
     * bytes give 28 characters ending in one '='. It must match the form that
     * AppHost.photoChecksums returns.
     */
    private fun checksum(file: File) = "sha1:" + Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(file.readBytes()))

    @Test
    fun uploadingASelectedPhotoNowSendsItWhileAutoUploadIsOff() {
        // Both the older storage permission and the newer media permissions are granted, so the
        // photo scanner can read media at any SDK level Robolectric runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // A sticky battery intent with level 80 of scale 100, i.e. 80%, for anything that reads
        // the battery state.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // Lets the shadow ConnectivityManager call the network callbacks that the app registers.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkCallbacksEnabled(true)
        // The second user uploads both photos of the phone in the same process after the first signed out, each once,
        // into their own account.
        val photos = mutableListOf<String>()
        // photos accumulates: one checksum after the first pass and two after the second, which
        // the second account must receive.
        for ((login, name) in listOf("b5-a" to "IMG_4.jpg", "b5" to "IMG_5.jpg")) {
            // Each file's colour comes from its name, so the two JPEGs differ and have distinct
            // checksums.
            media.add("DCIM/Camera", name)
            photos += checksum(File(Environment.getExternalStorageDirectory(), "DCIM/Camera/$name"))
            val nav = signInPastOffer(login)
            // Auto-upload is off, so any upload has to come from the manual action below.
            assertFalse(Prefs.isAutouploadEnabled)
            val timeline = { cells(find<TimelineFragment>(nav)?.view?.findViewById(R.id.recycler_view)) }
            // Every photo of the phone must be listed as a cell: one in the first pass, two in the
            // second.
            frames(60) { timeline().size == photos.size }
            // The long press starts selection on the first cell, and each click that follows adds
            // another cell, so every shown photo ends up selected.
            timeline()[0].itemView.performLongClick(); AppHost.idle()
            timeline().drop(1).forEach { it.itemView.performClick(); AppHost.idle() }
            clickIn<TimelineFragment>(nav, R.id.action_btn_more)
            clickIn<TimelineActionSheet>(nav, R.id.action_upload)
            AppHost.waitFor(60) {
                wifiUp()
                // wifiUp is called on every poll. The condition needs each local checksum on the
                // account and no photo_storage row whose owner is this user.
                AppHost.photoChecksums(login).containsAll(photos) && store.list("photo_storage").none { it.get("owner").asString == AppHost.uid(login) }
            }
            // Comparing sorted lists ignores order but catches duplicates, so each photo arrives
            // exactly once.
            assertEquals(photos.sorted(), AppHost.photoChecksums(login).sorted())
            // Only the first login signs out through More; the second is left to the @After.
            if (login == "b5-a") AppHost.signOutFromMore(nav)
        }
        // The first account still holds only its own photo, so the second user's upload went
        // nowhere else.
        assertEquals(1, AppHost.photoChecksums("b5-a").size)
    }

    @Test
    fun sharingSelectedSearchResultsByLinkCreatesTheirLink() {
        val owner = store.userByLogin("b24").get("id").asString
        // IMG_1.jpg and IMG_2.jpg are written for the owner, so the search should list two cells.
        val photos = (1..2).map { TestPhotos.add(AppHost.backend!!, owner, jpeg(), "IMG_$it.jpg") }
        // The date suggestion is chosen by this full text; typing just its first two characters
        // below is what makes the suggestions appear.
        val year = Year.now(ZoneOffset.UTC).toString()
        // An app that shares text is installed (the share sheet lists it).
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.chat"; name = "com.example.chat.Share" } })
        val nav = signInPastOffer("b24")
        AppHost.photosPage(nav, R.id.toolbar_btn_search)
        val search = nav.resumed<SearchFragment>()
        // Only an ACTION_DOWN at (0,0) is sent, with no ACTION_UP, so the stub must react to the
        // down event alone.
        search.requireView().findViewById<View>(R.id.search_stub).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        AppHost.idle()
        nav.findViewById<EditText>(R.id.toolbar_input).setText(year.take(2))
        // row picks the suggestion whose suggestion_text equals the full year and clicks it.
        row(search.requireView().findViewById(R.id.dates_rv), R.id.suggestion_text, year).performClick()
        val results = search.requireView().findViewById<RecyclerView>(R.id.timeline_rv)
        // layOut runs on every poll so that the list creates its child views; both photos must be
        // listed.
        frames(60) { layOut(results); cells(results).size == 2 }
        // Only the first cell is selected, which is why the album must hold exactly one item.
        cells(results)[0].itemView.performLongClick(); AppHost.idle()
        clickIn<SearchFragment>(nav, R.id.action_btn_share)
        clickIn<CreateLinkFragment>(nav, R.id.btn_create_link)
        frames(30) { find<LinkCreatedFragment>(nav)?.isResumed == true }
        // The link goes to the share sheet once it is made.
        frames(30) { shadowOf(nav).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and its EXTRA_TEXT is the
        // link; reading nextStartedActivity consumes that start.
        val link = shadowOf(nav).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The share id is the text after the last "/s/": a link ending "/s/abc" gives "abc".
        val share = store.get("photo_shares", link.substringAfterLast("/s/"))
        val album = store.get("photo_albums", share.get("album_id").asString)
        val items = album.getAsJsonArray("items").map { it.asJsonObject.get("id").asString }
        // Which of the two photos it is depends on cell order, so only membership is checked.
        assertTrue("$items", items.size == 1 && items[0] in photos)
    }
}
