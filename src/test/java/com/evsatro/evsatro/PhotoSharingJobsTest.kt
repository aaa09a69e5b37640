/*
 * Covers sharing from the Photos tab under Robolectric: public, password and user-list links,
 * their collaborators, and opening a link from a deep link or a push. Tests seed albums, photos
 * and shares straight into the backend store, drive the screens through AppHost helpers and the
 * private extensions here, then assert on the store or the UI. The extensions chain:
 * openCreateLink goes from Albums through Memories to the create-link screen, openUsersOfANewLink
 * continues to the users screen, and editUsers works there and saves. editLink reaches the same
 * create-link screen for an existing share instead. Signing out after each test resets
 * process-wide state.
 */
package com.evsatro.evsatro

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.evsatro.evsatro.AppHost.all
import com.evsatro.evsatro.AppHost.click
import com.evsatro.evsatro.AppHost.row
import com.evsatro.evsatro.AppHost.seedAlbum
import com.evsatro.evsatro.AppHost.seedPhotos
import com.evsatro.evsatro.AppHost.signInPastOffer
import com.evsatro.evsatro.AppHost.store
import com.evsatro.evsatro.AppHost.tabDestination
import com.evsatro.evsatro.ui.MainActivity
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.evsatro.evsatro.ui.photos.albums.MemoriesFragment
import com.evsatro.evsatro.ui.photos.share.CollaboratorsFragment
import com.evsatro.evsatro.ui.photos.share.CreateLinkFragment
import com.evsatro.evsatro.ui.photos.share.CreatePasswordFragment
import com.evsatro.evsatro.ui.photos.share.EditPasswordFragment
import com.evsatro.evsatro.ui.photos.share.LinkTypeFragment
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.telkomsigma.mobilecloudbisnis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Photo sharing jobs from the start (signed in, Photos tab): links, collaborators, family, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhotoSharingJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    @After fun signOut() = AppHost.signOut()

    /** Shares the album as its owner's PUT set_share does; returns the share's id. */
    private fun seedShare(albumId: String, access: String, password: String? = null): String {
        // store.get must find the album, because the share takes its owner from it; seed the album
        // first.
        val album = store.get("photo_albums", albumId)
        val share = JsonObject().apply {
            addProperty("album_id", albumId); add("owner", album.get("owner"))
            addProperty("created", java.time.Instant.now().toString()); addProperty("updated", java.time.Instant.now().toString())
            addProperty("access_type", access); addProperty("permission", "read"); add("expires", JsonNull.INSTANCE)
            // A missing password is written as an explicit JSON null rather than left out, the
            // same as expires.
            if (password != null) addProperty("password", password) else add("password", JsonNull.INSTANCE)
            // The four list fields start as empty arrays; tests later append collaborators to the
            // stored share in place through store.get.
            listOf("collaborators", "authorized", "hidden", "tokens").forEach { add(it, JsonArray()) }
        }
        // The id is read from the object store.insert returns, since the share built above has no
        // id property.
        return store.insert("photo_shares", share).get("id").asString
    }

    /** Clicks the view of this id in the toolbar that the screens share (R.id.toolbar) once it is shown. */
    private fun Activity.clickInToolbar(id: Int) {
        // Searching inside R.id.toolbar limits the lookup to that subtree, so a view with the same
        // id elsewhere in the activity is not the one clicked.
        AppHost.waitFor { findViewById<View>(R.id.toolbar)?.findViewById<View>(id)?.isShown == true }
        findViewById<View>(R.id.toolbar).findViewById<View>(id).performClick(); AppHost.idle()
    }

    /** The shown fragment of this type, once there is one. */
    private inline fun <reified T : Fragment> Activity.fragment(): T {
        // Only a fragment that is both of type T and visible counts; if several match, first takes
        // the earliest in the order AppHost.all returns.
        AppHost.waitFor { all((this as FragmentActivity).supportFragmentManager).any { it is T && it.isVisible } }
        return all((this as FragmentActivity).supportFragmentManager).first { it is T && it.isVisible } as T
    }

    /**
     * Opens the create-link screen of this season album as the Memories screen offers it (AlbumLinkJobsTest takes the
     * albums list's share button): Albums, see all, select the album, share.
     */
    private fun FragmentActivity.openCreateLink(album: String) {
        AppHost.photosPage(this, R.id.toolbar_btn_albums)
        fragment<AlbumsFragment>().click(R.id.see_all)
        val memories = fragment<MemoriesFragment>()
        // The long press selects the album row, so the share action below applies to that album.
        row(memories.requireView().findViewById(R.id.memories_rv), R.id.album_title, album).findViewById<View>(R.id.layout_clickable).performLongClick()
        memories.click(R.id.action_btn_share)
        // Returns only after the tab's navigation reaches the create-link destination, so callers
        // can look for CreateLinkFragment at once.
        AppHost.waitFor { tabDestination(this) == R.id.fragment_photos_create_link }
    }

    /** Opens the users screen of a new user-list link of this season album. */
    private fun FragmentActivity.openUsersOfANewLink(album: String) {
        openCreateLink(album)
        // Switches the new link's type to a user list and confirms it, then opens the users item
        // of the create-link screen.
        fragment<CreateLinkFragment>().click(R.id.link_type_item)
        fragment<LinkTypeFragment>().click(R.id.list_of_users)
        clickInToolbar(R.id.toolbar_confirm)
        fragment<CreateLinkFragment>().click(R.id.set_users_item)
    }

    /** Opens the album's link for editing from its sheet on the Albums page. */
    private fun FragmentActivity.editLink(album: String) {
        AppHost.photosPage(this, R.id.toolbar_btn_albums)
        val albums = fragment<AlbumsFragment>()
        row(albums.requireView().findViewById(R.id.albums_rv), R.id.album_title, album).findViewById<View>(R.id.layout_clickable).performLongClick()
        albums.click(R.id.action_btn_more)
        // The sheet opened by the more button is a dialog, so its edit-link item is found through
        // ShadowDialog's latest dialog once it is shown.
        AppHost.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.action_edit_link)?.isShown == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action_edit_link).performClick()
    }

    /** On the link's users screen: adds these addresses, removes bob, gives ann this permission, and saves the link. */
    private fun FragmentActivity.editUsers(add: List<String>, annPermission: Int) {
        val users = fragment<CollaboratorsFragment>()
        for (who in add) {
            // Each address is typed and submitted with the search editor action; idling after each
            // one lets the list settle before the next is typed.
            users.requireView().findViewById<EditText>(R.id.query_txt).apply { setText(who); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
            AppHost.idle()
        }
        val list = users.requireView().findViewById<RecyclerView>(R.id.collaborators_rv)
        // Rows are found by their name text, so the removed and re-permissioned addresses must
        // already be in the list, either added above or on the link before.
        row(list, R.id.collaborator_name, "bob@example.com").findViewById<View>(R.id.remove_layout).performClick(); AppHost.idle()
        row(list, R.id.collaborator_name, "ann@example.com").findViewById<View>(R.id.permission_layout).performClick(); AppHost.idle()
        // The permission chooser is the latest dialog, and annPermission is the id of the choice
        // to click; for example, the collaborators test passes R.id.perm_editor and expects write
        // in the store.
        ShadowDialog.getLatestDialog().findViewById<View>(annPermission).performClick(); AppHost.idle()
        clickInToolbar(R.id.toolbar_confirm)
        // Confirming returns to the create-link screen, and its create button then saves the link
        // with the edited users.
        fragment<CreateLinkFragment>().click(R.id.btn_create_link)
    }

    @Test
    fun openingSomeonesPasswordLinkShowsTheirAlbum() {
        // The album is seeded for login b27o but the user signs in as b27, so the link opens
        // another user's album behind a password.
        val shareId = seedShare(seedAlbum("b27o", "Wedding", seedPhotos("b27o", 1)), "password", "secret1")
        signInPastOffer("b27")
        // Only the authority of the backend's URL is kept, so the link points at the backend host,
        // with the share id as its last path segment.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://" + Uri.parse(AppHost.backend!!.url("/")).authority + "/links/$shareId"))
            .setClassName(RuntimeEnvironment.getApplication(), NavActivity::class.java.name)
        val nav = AppHost.start(link).get() as FragmentActivity
        // Waits for an AlertDialog that has an R.id.input field, the prompt the password is typed
        // into.
        AppHost.waitFor(30) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<EditText>(R.id.input) != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input)!!.setText("secret1")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Passes only when the tab is on the open-album destination and the album's title is among
        // the texts on screen.
        AppHost.waitFor(30) { tabDestination(nav) == R.id.fragment_open_album && "Wedding" in AppHost.texts(nav) }
    }

    @Test
    fun aSharedLinkPushOpensTheAlbum() {
        val shareId = seedShare(seedAlbum("b27p", "Lake trip", seedPhotos("b27p", 1)), "all")
        // The signed-in login b27q differs from the album's owner b27p.
        val nav = signInPastOffer("b27q") as FragmentActivity
        // Tapping the push starts MainActivity with the push's data as extras.
        val main = AppHost.start(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("execute", "show_public_link").putExtra("url", "https://example.com/links/$shareId")).get()
        // startNext starts the activity that MainActivity went on to launch. The album may show
        // there or in the activity already open, so both are checked.
        val next = AppHost.startNext(main).get() as FragmentActivity
        AppHost.waitFor(30) { listOf(nav, next).any { tabDestination(it) == R.id.fragment_open_album && "Lake trip" in AppHost.texts(it) } }
    }

    @Test
    fun sharingAnAlbumByLinkCreatesItsPublicLink() {
        val summer = seedAlbum("b23", "Summer", seedPhotos("b23", 1), type = "smart", smartAlg = "seasons")
        seedAlbum("b23", "Winter", type = "smart", smartAlg = "seasons")
        val nav = signInPastOffer("b23") as FragmentActivity
        nav.openCreateLink("Summer")
        // The link is created without its type being changed, and the store must then hold a share
        // of this album with access_type all.
        nav.fragment<CreateLinkFragment>().click(R.id.btn_create_link)
        AppHost.waitFor(30) { store.list("photo_shares").any { it.get("album_id").asString == summer && it.get("access_type").asString == "all" } }
    }

    @Test
    fun changingASharedLinksPasswordUpdatesIt() {
        val shareId = seedShare(seedAlbum("b25", "Party", seedPhotos("b25", 1)), "password", "old11")
        val nav = signInPastOffer("b25") as FragmentActivity
        nav.editLink("Party")
        nav.fragment<CreateLinkFragment>().click(R.id.set_password_item)
        nav.fragment<EditPasswordFragment>().click(R.id.set_new_password)
        nav.fragment<CreatePasswordFragment>().requireView().findViewById<EditText>(R.id.edit_password).setText("new22")
        nav.clickInToolbar(R.id.toolbar_confirm)
        nav.fragment<CreateLinkFragment>().click(R.id.btn_create_link)
        // Checked on the seeded share itself, by the id seedShare returned.
        AppHost.waitFor(30) { store.get("photo_shares", shareId).get("password").asString == "new22" }
    }

    @Test
    fun collaboratorsAddedAndEditedGetTheAlbumsLink() {
        val summer = seedAlbum("b26", "Summer", seedPhotos("b26", 1), type = "smart", smartAlg = "seasons")
        seedAlbum("b26", "Winter", type = "smart", smartAlg = "seasons")
        val nav = signInPastOffer("b26") as FragmentActivity
        nav.openUsersOfANewLink("Summer")
        // Adds two addresses; editUsers then removes the second and gives the first the editor
        // choice.
        nav.editUsers(listOf("ann@example.com", "bob@example.com"), R.id.perm_editor)
        AppHost.waitFor(30) {
            // Collaborators are compared as an ordered list of address:permission strings, so
            // exactly one entry passes: the first address with write.
            store.list("photo_shares").any { sh -> sh.get("album_id").asString == summer &&
                sh.getAsJsonArray("collaborators").map { it.asJsonObject.get("phone_or_email").asString + ":" + it.asJsonObject.get("permission").asString } == listOf("ann@example.com:write") }
        }
    }

    @Test
    fun pastingAnAddressWithSpacesBeforeTypedTextKeepsItWhole() {
        seedAlbum("b26p", "Summer", seedPhotos("b26p", 1), type = "smart", smartAlg = "seasons")
        val nav = signInPastOffer("b26p") as FragmentActivity
        nav.openUsersOfANewLink("Summer")
        val query = nav.fragment<CollaboratorsFragment>().requireView().findViewById<EditText>(R.id.query_txt)
        // The cursor is set before the typed m, so the paste lands in front of it.
        query.setText("m"); query.setSelection(0)
        // The clip has spaces around the @ and lacks the final letter; the expected text shows the
        // spaces dropped, with the typed m completing the address.
        nav.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(null, "ann @ example.co"))
        query.onTextContextMenuItem(android.R.id.paste)
        // Checked at once without waiting, because pasting changes the field synchronously.
        assertEquals("ann@example.com", query.text.toString())
    }

    @Test
    fun editingAUserListLinksCollaboratorsUpdatesThem() {
        val shareId = seedShare(seedAlbum("b26e", "Party", seedPhotos("b26e", 1)), "collaborators")
        // Two collaborators are appended in place to the seeded share, one with write and one with
        // read.
        for ((who, permission) in listOf("ann@example.com" to "write", "bob@example.com" to "read")) {
            store.get("photo_shares", shareId).getAsJsonArray("collaborators").add(JsonObject().apply {
                addProperty("id", store.newId()); addProperty("created", "2026-01-01T00:00:00Z"); addProperty("updated", "2026-01-01T00:00:00Z")
                addProperty("phone_or_email", who); addProperty("permission", permission); addProperty("firstOpened", "")
            })
        }
        val nav = signInPastOffer("b26e") as FragmentActivity
        nav.editLink("Party")
        val link = nav.fragment<CreateLinkFragment>()
        // the link's two collaborators, once fetched
        val two = nav.resources.getQuantityString(R.plurals.l_common_userAccess, 2, 2)
        AppHost.waitFor { link.view?.findViewById<TextView>(R.id.users_title)?.text?.toString() == two }
        link.click(R.id.set_users_item)
        // Adds a third address with the viewer choice, removes the read collaborator, and switches
        // the write one to viewer.
        nav.editUsers(listOf("carl@example.com"), R.id.perm_viewer)
        AppHost.waitFor(30) {
            store.get("photo_shares", shareId).getAsJsonArray("collaborators").map {
                // Compared as a set, so order does not matter; the expected result shows the
                // viewer choice stored as read.
                it.asJsonObject.get("phone_or_email").asString + ":" + it.asJsonObject.get("permission").asString }.toSet() ==
                setOf("ann@example.com:read", "carl@example.com:read")
        }
    }

    /** Sharing has no screen for an album already shared: the library is called as the share button does. */
    @Test
    fun sharingASharedAlbumWithAnotherUserKeepsItsEarlierUsers() {
        val party = seedAlbum("b26s", "Party", seedPhotos("b26s", 1))
        // The seeded share starts with one collaborator holding read.
        store.get("photo_shares", seedShare(party, "collaborators")).getAsJsonArray("collaborators").add(JsonObject().apply {
            addProperty("id", store.newId()); addProperty("created", "2026-01-01T00:00:00Z"); addProperty("updated", "2026-01-01T00:00:00Z")
            addProperty("phone_or_email", "ann@example.com"); addProperty("permission", "read"); addProperty("firstOpened", "")
        })
        signInPastOffer("b26s")
        // Albums and then the album's current collaborators are fetched first, each blocking until
        // it completes, before the new link is made.
        PhotoManager.albums.fetchAlbums().completable.blockingAwait()
        PhotoManager.sharedLinks.fetchCollaborators(party).completable.blockingAwait()
        val carl = SharedLinkItem.Collaborator("carl@example.com", SharedLinkItem.Permission.VIEW_ONLY)
        // Requests a user-list link naming only the new address; blockingGet waits for the result.
        PhotoManager.sharedLinks.createSharedLink(party, SharedLinkItem.Configuration(SharedLinkItem.Type.LIST_OF_USERS, collaborators = listOf(carl))).single.blockingGet()
        // The collaborator list afterwards must hold both the earlier address and the new one.
        assertEquals(setOf("ann@example.com", "carl@example.com"),
            PhotoManager.sharedLinks.createCollaboratorListObservable(party).blockingFirst().map { it.phoneOrEmail }.toSet())
    }
}
