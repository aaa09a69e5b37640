package com.evsatro.evsatro

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import backend.TestPhotos
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.telkomsigma.mobilecloudbisnis.R
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Photo screen jobs from the start (signed in, Photos tab), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhotoScreenJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
    }

    /** Signs out as the app does, so that the next test's sign-in prepares the process-wide managers anew. */
    @After fun signOut() = AppHost.signOut()

    /** Signs in, then closes the subscriptions offer that opens on login, as a user does with back. */
    private fun signIn(login: String): Activity {
        val nav = AppHost.signIn(login)
        AppHost.waitFor { "Subscriptions" in AppHost.texts(nav) }
        (nav as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
        return nav
    }

    private val store get() = AppHost.backend!!.store

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    /** Seeds photos for the user of this login and returns their ids. */
    private fun seedPhotos(login: String, count: Int): List<String> {
        val owner = store.userByLogin(login).get("id").asString
        return (1..count).map { TestPhotos.add(AppHost.backend!!, owner, jpeg(), "IMG_$it.jpg") }
    }

    /** Seeds an album of the user of this login holding the given items; returns its id. */
    private fun seedAlbum(login: String, name: String, items: List<String> = emptyList()): String {
        val album = JsonObject().apply {
            addProperty("owner", store.userByLogin(login).get("id").asString)
            addProperty("created", store.now()); addProperty("updated", store.now())
            addProperty("description", name); addProperty("type", "simple")
            addProperty("smart_alg", ""); addProperty("shared_edit", false)
            add("items", JsonArray().also { a -> items.forEach { id -> a.add(JsonObject().apply { addProperty("id", id); addProperty("added", store.now()) }) } })
        }
        return store.insert("photo_albums", album).get("id").asString
    }

    /** Clicks the view of this id once it is on screen. */
    private fun Activity.click(id: Int) {
        AppHost.waitFor { findViewById<View>(id)?.isShown == true }
        findViewById<View>(id).performClick(); AppHost.idle()
    }

    private fun Activity.recycler(id: Int = R.id.recycler_view) = findViewById<RecyclerView>(id)

    @Test
    fun browsingTheTimelineShowsTheSeededPhotos() {
        seedPhotos("b1", 2)
        val nav = signIn("b1")
        AppHost.waitFor(60) { (nav.recycler()?.adapter?.itemCount ?: 0) >= 2 }
    }

    @Test
    fun browsingAlbumsListsTheUsersAlbums() {
        seedAlbum("b11", "Holiday")
        val nav = signIn("b11")
        nav.click(R.id.toolbar_btn_albums)
        AppHost.waitFor(60) { "Holiday" in AppHost.texts(nav) }
    }

    @Test
    fun creatingAnAlbumStoresItOnTheBackend() {
        val nav = signIn("b13")
        nav.click(R.id.toolbar_btn_albums)
        nav.click(R.id.albums_fab)
        nav.click(R.id.album_name_text_edit)
        nav.findViewById<EditText>(R.id.album_name_text_edit).setText("Party")
        nav.click(R.id.toolbar_confirm)
        AppHost.waitFor(60) { store.list("photo_albums").any { it.get("description").asString == "Party" } }
    }
}
