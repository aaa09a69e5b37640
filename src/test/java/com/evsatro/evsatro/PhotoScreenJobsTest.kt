/*
 * Drives the Photos tab under Robolectric. Each test seeds a user's photos or albums in the
 * backend store and signs in past the offer screen. It then either waits for the screen to show
 * the seeded items, or acts on the screen and waits for the store to change. The backend starts
 * once per class, and signing out after every test lets the next sign-in build the process-wide
 * managers afresh.
 */
package com.evsatro.evsatro

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.AppHost.click
import com.evsatro.evsatro.AppHost.seedAlbum
import com.evsatro.evsatro.AppHost.seedPhotos
import com.evsatro.evsatro.AppHost.signInPastOffer
import com.evsatro.evsatro.AppHost.store
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.telkomsigma.mobilecloudbisnis.R
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Photo screen jobs from the start (signed in, Photos tab), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhotoScreenJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    /** Signs out as the app does, so that the next test's sign-in prepares the process-wide managers anew. */
    @After fun signOut() = AppHost.signOut()

    /**
     * Defaults to the timeline's list; callers use ?. because findViewById gives null until the
     * list is in the layout.
     */
    private fun Activity.recycler(id: Int = R.id.recycler_view) = findViewById<RecyclerView>(id)

    @Test
    fun browsingTheTimelineShowsTheSeededPhotos() {
        seedPhotos("b1", 2)
        val nav = signInPastOffer("b1")
        // Passes once the list holds at least the two seeded items; a missing list or adapter
        // counts as zero, so the wait keeps polling.
        AppHost.waitFor(60) { (nav.recycler()?.adapter?.itemCount ?: 0) >= 2 }
    }

    @Test
    fun browsingAlbumsListsTheUsersAlbums() {
        seedAlbum("b11", "Holiday")
        val nav = signInPastOffer("b11")
        AppHost.photosPage(nav, R.id.toolbar_btn_albums)
        AppHost.row(AppHost.find<AlbumsFragment>(nav)!!.requireView().findViewById(R.id.albums_rv), R.id.album_title, "Holiday")
    }

    @Test
    fun creatingAnAlbumStoresItOnTheBackend() {
        val nav = signInPastOffer("b13")
        AppHost.photosPage(nav, R.id.toolbar_btn_albums)
        nav.click(R.id.albums_fab)
        nav.click(R.id.album_name_text_edit)
        nav.findViewById<EditText>(R.id.album_name_text_edit).setText("Party")
        nav.click(R.id.toolbar_confirm)
        // Success is judged from the store, not the screen: some stored album must carry the typed
        // name as its description.
        AppHost.waitFor(60) { store.list("photo_albums").any { it.get("description").asString == "Party" } }
    }
}
