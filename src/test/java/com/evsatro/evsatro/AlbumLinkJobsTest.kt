/*
 * Runs the app's albums screens end to end to create, edit, keep or delete an album's share link,
 * then checks the server's photo_shares rows. The backend starts once per class, and sign-out runs
 * after each test. Each test uses its own login and seeds its album, and sometimes a share, in the
 * store before signing in, so the app loads them. Screens are reached through waits on the
 * fragment tree and on navigation destinations. The server-side result is then polled for up to 30
 * s.
 */
package com.evsatro.evsatro

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.viewpager.widget.ViewPager
import com.evsatro.evsatro.AppHost.all
import com.evsatro.evsatro.AppHost.click
import com.evsatro.evsatro.AppHost.row
import com.evsatro.evsatro.AppHost.seedPhotos
import com.evsatro.evsatro.AppHost.signInPastOffer
import com.evsatro.evsatro.AppHost.store
import com.evsatro.evsatro.AppHost.tabDestination
import com.evsatro.evsatro.ui.photos.PhotosHomeFragment
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.evsatro.evsatro.ui.photos.share.CreateLinkFragment
import com.evsatro.evsatro.ui.photos.share.LinkAccessFragment
import com.evsatro.evsatro.ui.photos.share.LinkExpirationFragment
import com.evsatro.evsatro.ui.photos.share.NumberPickerBSDFragment
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.telkomsigma.mobilecloudbisnis.R
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Album links from the albums list (sharing by its share button, removing), from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AlbumLinkJobsTest {
    companion object {
        /**
         * This must run before the app is created, so it is a class-level hook.
         */
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    /**
     * Ends the photo and contacts sessions after each test, so the next login starts clean.
     */
    @After fun signOut() = AppHost.signOut()

    /** Signs in past the subscriptions offer. */
    private fun signIn(login: String): FragmentActivity = signInPastOffer(login) as FragmentActivity

    /** Seeds a simple album of this login's user holding one photo; returns its id. */
    private fun seedAlbum(login: String, name: String): String = AppHost.seedAlbum(login, name, seedPhotos(login, 1))

    /** Shares the album publicly as its owner's PUT set_share does; returns the share's id. */
    private fun seedShare(albumId: String, permission: String = "read"): String {
        // Builds the share row: open to all, with no expiry and no password, and with empty
        // collaborator, authorized, hidden and token lists.
        val share = JsonObject().apply {
            // The owner is copied from the album row, so the share belongs to the album's owner.
            addProperty("album_id", albumId); add("owner", store.get("photo_albums", albumId).get("owner"))
            addProperty("created", java.time.Instant.now().toString()); addProperty("updated", java.time.Instant.now().toString())
            addProperty("access_type", "all"); addProperty("permission", permission); add("expires", JsonNull.INSTANCE)
            add("password", JsonNull.INSTANCE)
            listOf("collaborators", "authorized", "hidden", "tokens").forEach { add(it, JsonArray()) }
        }
        // The store assigns the id, which is read back from the inserted row.
        return store.insert("photo_shares", share).get("id").asString
    }

    /**
     * Waits until a visible fragment of type T appears anywhere in the nested fragment tree, then
     * returns the first one found; it fails with "timed out" after waitFor's default 20 s.
     */
    private inline fun <reified T : Fragment> Activity.fragment(): T {
        AppHost.waitFor { all((this as FragmentActivity).supportFragmentManager).any { it is T && it.isVisible } }
        return all((this as FragmentActivity).supportFragmentManager).first { it is T && it.isVisible } as T
    }

    /** The navigation of the selected tab's own graph. */
    private fun tabNav(nav: FragmentActivity): NavController {
        // Collects visible NavHostFragments depth-first, each parent before its children; last()
        // takes the innermost one and throws when none is visible.
        fun hosts(fm: FragmentManager): List<NavHostFragment> =
            fm.fragments.filter { it.isVisible }.flatMap { listOfNotNull(it as? NavHostFragment) + hosts(it.childFragmentManager) }
        return hosts(nav.supportFragmentManager).last().navController
    }

    /** The albums tab with this album long-pressed (selected). */
    private fun FragmentActivity.selectAlbum(name: String): AlbumsFragment {
        AppHost.photosPage(this, R.id.toolbar_btn_albums)
        val albums = fragment<AlbumsFragment>()
        // Long-pressing the row's clickable area selects the album; row() first waits until the
        // list has laid out that row.
        row(albums.requireView().findViewById(R.id.albums_rv), R.id.album_title, name).findViewById<View>(R.id.layout_clickable).performLongClick()
        AppHost.idle()
        return albums
    }

    /** The album's link opened for editing from its sheet on the albums tab. */
    private fun FragmentActivity.editLink(name: String): CreateLinkFragment {
        // The more button opens a sheet as a dialog, so the test waits until its edit-link item is
        // shown before clicking it.
        selectAlbum(name).click(R.id.action_btn_more)
        AppHost.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.action_edit_link)?.isShown == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action_edit_link).performClick(); AppHost.idle()
        return fragment<CreateLinkFragment>()
    }

    /** Picks the link's access on its access screen and confirms it. */
    private fun FragmentActivity.access(link: CreateLinkFragment, choice: Int) {
        // Opens the access screen from the link screen.
        link.click(R.id.access_item)
        fragment<LinkAccessFragment>().click(choice)
        // The confirm button sits in the activity's toolbar, so it is looked up from the activity
        // and not from the fragment.
        findViewById<View>(R.id.toolbar).findViewById<View>(R.id.toolbar_confirm).performClick(); AppHost.idle()
    }

    @Test
    fun sharingAnAlbumFromTheAlbumsListCreatesItsLink() {
        // The album is seeded before sign-in so that the albums list shows it once loaded.
        val trip = seedAlbum("b23s", "Trip")
        val nav = signIn("b23s")
        nav.selectAlbum("Trip").click(R.id.action_btn_share)
        AppHost.waitFor { tabDestination(nav) == R.id.fragment_photos_create_link }
        // Choosing allow_editing should end up as permission "write" on the server, as the wait
        // below checks.
        nav.access(nav.fragment<CreateLinkFragment>(), R.id.allow_editing)
        nav.fragment<CreateLinkFragment>().click(R.id.btn_create_link)
        // Waits for a share of this album with "write" permission.
        AppHost.waitFor(30) { store.list("photo_shares").any { it.get("album_id").asString == trip && it.get("permission").asString == "write" } }
    }

    @Test
    fun changingALinksAccessToViewOnlyUpdatesIt() {
        // The share is seeded as "write", so choosing view-only makes a visible change to "read".
        val shareId = seedShare(seedAlbum("b23a", "Lake"), "write")
        val nav = signIn("b23a")
        nav.access(nav.editLink("Lake"), R.id.view_only)
        nav.fragment<CreateLinkFragment>().click(R.id.btn_create_link)
        // Polls the same share id, so the edit must update the existing row rather than create a
        // new one.
        AppHost.waitFor(30) { store.get("photo_shares", shareId).get("permission").asString == "read" }
    }

    @Test
    fun leavingALinkUnchangedAsksNothing() {
        seedShare(seedAlbum("b23u", "Hill"), "write")
        val nav = signIn("b23u")
        val link = nav.editLink("Hill")
        // Waits until the link's access item is shown, meaning the existing link has loaded.
        AppHost.waitFor { link.view?.findViewById<View>(R.id.access_item)?.isShown == true }
        nav.findViewById<View>(R.id.toolbar).findViewById<View>(R.id.toolbar_back).performClick()
        // The test passes only if back alone leaves the link screen, since no dialog is answered
        // here.
        AppHost.waitFor { tabDestination(nav) != R.id.fragment_photos_create_link }
    }

    @Test
    fun theLinkTimePickerOpensAgainAfterTheScreenIsRecreated() {
        seedAlbum("b26t", "Dune")
        val nav = signIn("b26t")
        nav.selectAlbum("Dune").click(R.id.action_btn_share)
        nav.fragment<CreateLinkFragment>().click(R.id.lifetime_item)
        nav.fragment<LinkExpirationFragment>().click(R.id.time_txt)
        nav.fragment<NumberPickerBSDFragment>()
        // As a rotation does: the screen is rebuilt from its saved state.
        nav.recreate(); AppHost.idle()
        // The old activity is gone after recreate, so this looks up the resumed activity that now
        // shows time_txt.
        val again = AppHost.resumedWith(R.id.time_txt) as FragmentActivity
        again.fragment<LinkExpirationFragment>().click(R.id.time_txt)
        // The picker must open again in the rebuilt screen.
        again.fragment<NumberPickerBSDFragment>()
    }

    @Test
    fun removingALinkDeletesItAndLandsOnTheAlbums() {
        // This share keeps the default "read" permission.
        val shareId = seedShare(seedAlbum("b25r", "Party"))
        val nav = signIn("b25r")
        nav.editLink("Party").click(R.id.btn_delete_link)
        // Waits until no share row with this id remains.
        AppHost.waitFor(30) { store.list("photo_shares").none { it.get("id").asString == shareId } }
        // A new photos home opens the photos wizard over it while the wizard was never completed (as for this new user).
        AppHost.waitFor { tabNav(nav).run { currentDestination?.id == R.id.fragment_albums_root ||
            currentDestination?.id == R.id.fragment_photos_wizard && previousBackStackEntry?.destination?.id == R.id.fragment_albums_root } }
        // Page 2 of the photos pager is the albums page.
        AppHost.waitFor { nav.fragment<PhotosHomeFragment>().requireView().findViewById<ViewPager>(R.id.pager).currentItem == 2 }
        // The album itself must still be listed after its link is removed; row() fails if "Party"
        // never appears.
        row(nav.fragment<AlbumsFragment>().requireView().findViewById(R.id.albums_rv), R.id.album_title, "Party")
    }
}
