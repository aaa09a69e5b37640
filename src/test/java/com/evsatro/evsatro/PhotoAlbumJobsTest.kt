/*
 * Drives the Photos tab's albums, memories, search and sharing end to end under Robolectric. Each
 * test seeds photos and albums for its own login through seedPhotos and seedAlbum, signs in with
 * signInPastOffer and works the real screens. It then checks the photo_albums records in the
 * store. resumed waits for a resumed fragment of a type and returns it, and cells lays a grid out
 * until enough PhotoVH cells show. albumsSheet and openAlbum reach an album from the Albums page
 * by a long tap or a plain tap. The faces test skips the screens and calls PhotoManager directly
 * after sign-in.
 */
package com.evsatro.evsatro

import android.app.Activity
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import com.evsatro.evsatro.AppHost.all
import com.evsatro.evsatro.AppHost.click
import com.evsatro.evsatro.AppHost.layOut
import com.evsatro.evsatro.AppHost.row
import com.evsatro.evsatro.AppHost.seedAlbum
import com.evsatro.evsatro.AppHost.seedPhotos
import com.evsatro.evsatro.AppHost.signInPastOffer
import com.evsatro.evsatro.AppHost.store
import com.evsatro.evsatro.ui.photos.albums.AlbumsActionSheet
import com.evsatro.evsatro.work.Prefs
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.evsatro.evsatro.ui.photos.albums.MemoriesFragment
import com.evsatro.evsatro.ui.photos.search.SearchFragment
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.evsatro.ui.photos.albums.picker.PickerFragment
import com.evsatro.evsatro.ui.photos.timeline.PhotoVH
import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment
import com.google.gson.JsonParser
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.evsatro.evsatro.ui.photos.albums.select.SelectAlbumFragment
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.time.Year
import java.time.ZoneOffset

/** Album, search and sharing jobs of the Photos tab from the start (signed in), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhotoAlbumJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    @After fun signOut() = AppHost.signOut()

    /** The resumed fragment of this type, once there is one. */
    private inline fun <reified T : Fragment> Activity.resumed(): T {
        // all walks the fragment manager. Waiting first and then taking the first resumed match
        // means that a fragment still starting, or a paused one of the same type left behind, is
        // never returned.
        AppHost.waitFor { all((this as FragmentActivity).supportFragmentManager).any { it is T && it.isResumed } }
        return all((this as FragmentActivity).supportFragmentManager).first { it is T && it.isResumed } as T
    }

    /** The photo cells of this grid, once it shows at least this many. */
    private fun cells(grid: RecyclerView, count: Int): List<View> {
        // Only children whose holder is a PhotoVH count, so other rows in the grid are skipped.
        fun find() = (0 until grid.childCount).map { grid.getChildAt(it) }.filter { grid.getChildViewHolder(it) is PhotoVH }
        // layOut runs on every poll so cells for newly arrived data get laid out, and the limit is
        // raised to 60.
        AppHost.waitFor(60) { layOut(grid); find().size >= count }
        // The list is rebuilt after the wait, so the returned views are the ones from the last
        // layout.
        return find()
    }

    /** Confirms the dialog on screen. */
    private fun confirm() {
        // The latest dialog must be showing before its positive button is pressed.
        AppHost.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); AppHost.idle()
    }

    /** The items of the album on the backend. */
    private fun albumItems(id: String) = store.get("photo_albums", id).getAsJsonArray("items").map { it.asJsonObject.get("id").asString }

    /** Selects the album of this name on the Albums page (long tap) and opens the albums sheet. */
    private fun Activity.albumsSheet(name: String): AlbumsActionSheet {
        AppHost.photosPage(this, R.id.toolbar_btn_albums)
        val albums = resumed<AlbumsFragment>()
        // layout_clickable inside the album row takes the long click that selects the album;
        // action_btn_more then opens AlbumsActionSheet for that album.
        row(albums.requireView().findViewById(R.id.albums_rv), R.id.album_title, name).findViewById<View>(R.id.layout_clickable).performLongClick()
        albums.click(R.id.action_btn_more)
        return resumed<AlbumsActionSheet>()
    }

    /** Opens the Albums page and taps the album of this name. */
    private fun Activity.openAlbum(name: String): AlbumContentFragment {
        AppHost.photosPage(this, R.id.toolbar_btn_albums)
        val albums = resumed<AlbumsFragment>()
        row(albums.requireView().findViewById(R.id.albums_rv), R.id.album_title, name).findViewById<View>(R.id.layout_clickable).performClick()
        return resumed<AlbumContentFragment>()
    }

    @Test
    fun openingAnAlbumShowsItsPhotos() {
        seedAlbum("p12", "Trip", seedPhotos("p12", 2))
        val nav = signInPastOffer("p12")
        val album = nav.openAlbum("Trip")
        cells(album.requireView().findViewById(R.id.recycler_view), 2)
    }

    @Test
    fun addingPhotosToAnAlbumStoresThemInIt() {
        val photos = seedPhotos("p14", 2)
        // The album starts with only the first photo, so after the picker adds both, the album's
        // items must equal both seeded ids.
        val id = seedAlbum("p14", "Trip", photos.take(1))
        val nav = signInPastOffer("p14")
        nav.openAlbum("Trip")
        nav.click(R.id.ab_action_add)
        val picker = nav.resumed<PickerFragment>()
        cells(picker.requireView().findViewById(R.id.recycler_view), 2).forEach { it.performClick() }
        nav.click(R.id.toolbar_confirm)
        // The check compares sets, so it ignores both order and repeats.
        AppHost.waitFor(60) { albumItems(id).toSet() == photos.toSet() }
    }

    @Test
    fun addingSelectedTimelinePhotosToAnAlbumStoresThemInIt() {
        val photos = seedPhotos("p14t", 2)
        val id = seedAlbum("p14t", "Later")
        val nav = signInPastOffer("p14t")
        val timeline = nav.resumed<TimelineFragment>()
        val selected = cells(timeline.requireView().findViewById(R.id.recycler_view), 2)
        // A long click on the first cell starts selection and a click on the second adds it, so
        // add-to-album acts on both.
        selected[0].performLongClick(); AppHost.idle()
        selected[1].performClick(); AppHost.idle()
        timeline.click(R.id.action_btn_more)
        nav.resumed<TimelineActionSheet>().click(R.id.action_add_to_album)
        // Tapping the row for Later in SelectAlbumFragment chooses the target album.
        row(nav.resumed<SelectAlbumFragment>().requireView().findViewById(R.id.recycler_view), R.id.album_title, "Later").performClick()
        AppHost.waitFor(60) { albumItems(id).toSet() == photos.toSet() }
    }

    @Test
    fun removingAPhotoFromAnAlbumDropsItThere() {
        val id = seedAlbum("p15", "Trip", seedPhotos("p15", 2))
        val nav = signInPastOffer("p15")
        val album = nav.openAlbum("Trip")
        // Long-clicking one of the two cells selects it; after delete-from-album is confirmed, the
        // album on the backend must hold one item.
        cells(album.requireView().findViewById(R.id.recycler_view), 1).first().performLongClick()
        album.click(R.id.action_btn_more)
        // The photos sheet is looked up by its tag, PhotosActionSheet.
        val sheet = (nav as FragmentActivity).supportFragmentManager.findFragmentByTag("PhotosActionSheet")!!
        sheet.click(R.id.action_delete_from_album)
        confirm()
        AppHost.waitFor(60) { albumItems(id).size == 1 }
    }

    @Test
    fun renamingAnAlbumStoresTheNewName() {
        val id = seedAlbum("p16", "Trip")
        val nav = signInPastOffer("p16")
        nav.albumsSheet("Trip").click(R.id.action_rename)
        val album = nav.resumed<AlbumContentFragment>()
        album.requireView().findViewById<EditText>(R.id.album_name_text_edit).setText("Beach")
        nav.click(R.id.rename_confirm)
        // The new name Beach is stored in the album's description field.
        AppHost.waitFor(60) { store.get("photo_albums", id).get("description").asString == "Beach" }
    }

    @Test
    fun deletingAnAlbumRemovesItFromTheBackend() {
        val id = seedAlbum("p17", "Trip")
        val nav = signInPastOffer("p17")
        nav.albumsSheet("Trip").click(R.id.action_delete)
        confirm()
        // Deletion shows as store.get returning null for the album's id.
        AppHost.waitFor(60) { store.get("photo_albums", id) == null }
    }

    @Test
    fun memoriesListTheSeasonalAlbums() {
        // A smart album with smartAlg seasons is listed among the memories, and see_all on the
        // Albums page opens MemoriesFragment.
        seedAlbum("p18", "Summer", seedPhotos("p18", 1), type = "smart", smartAlg = "seasons")
        val nav = signInPastOffer("p18")
        AppHost.photosPage(nav, R.id.toolbar_btn_albums)
        nav.resumed<AlbumsFragment>().click(R.id.see_all)
        val memories = nav.resumed<MemoriesFragment>()
        row(memories.requireView().findViewById(R.id.memories_rv), R.id.album_title, "Summer").findViewById<View>(R.id.layout_clickable).performClick()
        cells(nav.resumed<AlbumContentFragment>().requireView().findViewById(R.id.recycler_view), 1)
    }

    @Test
    fun searchingByADateSuggestionFindsThePhotos() {
        seedPhotos("p20", 2)
        // The suggestion looked for is the current year in UTC; typing its first two characters
        // must offer it in dates_rv.
        val year = Year.now(ZoneOffset.UTC).toString()
        val nav = signInPastOffer("p20")
        AppHost.photosPage(nav, R.id.toolbar_btn_search)
        val search = nav.resumed<SearchFragment>()
        // A raw ACTION_DOWN touch on search_stub is what brings up the toolbar input.
        search.requireView().findViewById<View>(R.id.search_stub).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        AppHost.idle()
        AppHost.waitFor { nav.findViewById<EditText>(R.id.toolbar_input).isShown }
        nav.findViewById<EditText>(R.id.toolbar_input).setText(year.take(2))
        row(search.requireView().findViewById(R.id.dates_rv), R.id.suggestion_text, year).performClick()
        cells(search.requireView().findViewById(R.id.timeline_rv), 2)
    }

    @Test
    fun sharedWithMeAndMySharedAlbumsAreListed() {
        // Inserts a photo_shares record directly; the owner and the single authorized user are
        // looked up by login to get their ids.
        fun share(album: String, owner: String, to: String) = store.insert("photo_shares", JsonParser.parseString("""{"album_id": "$album",
            "owner": "${store.userByLogin(owner).get("id").asString}", "created": "2026-01-01T00:00:00Z", "updated": "2026-01-01T00:00:00Z",
            "access_type": "all", "permission": "read", "expires": null, "collaborators": [], "authorized": ["${store.userByLogin(to).get("id").asString}"],
            "hidden": [], "tokens": []}""").asJsonObject)
        // The user signed in before on this phone had an album shared with them; the next user's list doesn't hold it.
        share(seedAlbum("p28-friend", "Before", type = "shared"), "p28-friend", "p28-earlier")
        // The earlier user must see Before under shared-with-me; signing out through More then
        // leaves the phone to p28.
        val earlier = signInPastOffer("p28-earlier")
        AppHost.photosPage(earlier, R.id.toolbar_btn_search)
        earlier.resumed<SearchFragment>().click(R.id.shared_with_me_suggestion)
        row(earlier.resumed<SearchFragment>().requireView().findViewById(R.id.albums_results_rv), R.id.album_title, "Before")
        AppHost.signOutFromMore(earlier)
        seedAlbum("p28", "Mine", type = "shared")
        share(seedAlbum("p28-friend", "Theirs", type = "shared"), "p28-friend", "p28")
        val nav = signInPastOffer("p28")
        AppHost.photosPage(nav, R.id.toolbar_btn_search)
        val search = nav.resumed<SearchFragment>()
        search.click(R.id.shared_with_me_suggestion)
        row(search.requireView().findViewById(R.id.albums_results_rv), R.id.album_title, "Theirs")
        // p28's shared-with-me list must hold Theirs but not Before, the album shared with the
        // earlier user.
        assertFalse("Before" in AppHost.texts(search.requireView().findViewById<View>(R.id.albums_results_rv)))
        (nav as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        // After going back, my public links must list p28's own shared album, Mine.
        search.click(R.id.my_public_links_suggestion)
        row(search.requireView().findViewById(R.id.albums_results_rv), R.id.album_title, "Mine")
    }

    /** Faces have no screen: the library is called as a caller would, with a photo of the timeline. */
    @Test
    fun facesOfAPhotoLeadToThePhotosWithThatFace() {
        val photos = seedPhotos("p22", 2)
        // The first photo's record gets one face, f1.
        store.get("photo_items", photos[0]).add("faces", JsonParser.parseString("""[{"face_id": "f1", "coordinates": [1, 2, 30, 40]}]"""))
        signInPastOffer("p22")
        // The photo is fetched by its backend id, subscribed on the io scheduler and blocked on,
        // and must come back as exactly one item.
        val photo = PhotoManager.timeline.createObservableForPhotosWithBackendIds(listOf(photos[0])).subscribeOn(Schedulers.io()).blockingGet().blockingFirst().single()
        val faces = PhotoManager.timeline.getFacesFromPhoto(photo).blockingGet()
        assertEquals(listOf("f1"), faces.map { it.faceId })
        // findPhotosByFace for f1 must return only the first photo.
        assertEquals(listOf(photos[0]), PhotoManager.search.findPhotosByFace(faces.single()).blockingGet().map { it.backendId })
    }
}
