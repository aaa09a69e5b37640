/*
 * Walks through the Photos timeline under Robolectric: viewing, photo info, deleting and the
 * trash, filtering, similar photos, a flashbacks push, the route to settings, and downloading to a
 * chosen folder. Most tests seed photos for a login, sign in through timeline or preview, then
 * click through sheets found by fragment type. After each step they wait on frames until the
 * screen or the store reaches the expected state. TreeProvider serves a temp folder as a document
 * tree, so the download test can check the file written there.
 */
package com.evsatro.evsatro

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.TestPhotos
import com.evsatro.evsatro.AppHost.all
import com.evsatro.evsatro.AppHost.frames
import com.evsatro.evsatro.AppHost.jpeg
import com.evsatro.evsatro.AppHost.positive
import com.evsatro.evsatro.AppHost.seedPhotos
import com.evsatro.evsatro.AppHost.signInPastOffer
import com.evsatro.evsatro.AppHost.store
import com.evsatro.evsatro.ui.MainActivity
import com.evsatro.evsatro.ui.more.settings.SettingsFragment
import com.evsatro.evsatro.ui.photos.flashbacks.FlashbacksFragment
import com.evsatro.evsatro.ui.photos.preview.InfoActionSheet
import com.evsatro.evsatro.ui.photos.preview.PreviewFragment
import com.evsatro.evsatro.ui.photos.search.SearchFragment
import com.evsatro.evsatro.ui.photos.search.TrashActionSheet
import com.evsatro.evsatro.ui.photos.search.TrashActionSheetSelected
import com.evsatro.evsatro.ui.photos.similar.SimilarPhotosFragment
import com.evsatro.evsatro.ui.photos.timeline.PhotoVH
import com.evsatro.evsatro.ui.photos.timeline.TimelineFilterActionSheet
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.evsatro.evsatro.ui.photos.timeline.TimelineFragment
import com.evsatro.evsatro.ui.photos.wizard.PhotosWizardActionSheet
import com.telkomsigma.mobilecloudbisnis.R
import org.json.JSONArray
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Photo timeline jobs from the start (signed in, Photos tab, timeline), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhotoTimelineJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }
        /**
         * Created on first use and shared by TreeProvider and the download test.
         */
        val folder: File by lazy { Files.createTempDirectory("tree").toFile() }
    }

    /** The documents provider behind the phone's folder picker, over a temp folder: creates and opens its files. */
    class TreeProvider : ContentProvider() {
        /**
         * Only document creation is answered; any other method fails the check. An empty file
         * named by the display name is made in folder, and its uri is built under the tree uri the
         * caller passed, with that name as document id.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            check(method == "android:createDocument")
            val name = extras!!.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!
            File(folder, name).createNewFile()
            return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(extras.getParcelable(DocumentsContract.EXTRA_URI), name)) }
        }
        /**
         * Document ids are plain file names directly inside folder, matching those that call
         * creates.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(folder, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        /**
         * Deleting removes the file named by the document id and reports 1 if it existed, else 0.
         */
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (File(folder, DocumentsContract.getDocumentId(uri)).delete()) 1 else 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @After fun signOut() = AppHost.signOut()

    /** Clicks the view of this id once it is on screen. */
    private fun Activity.click(id: Int) {
        frames { findViewById<View>(id)?.isShown == true }
        findViewById<View>(id).performClick(); AppHost.idle()
    }

    private fun fragments(nav: Activity): List<Fragment> = all((nav as FragmentActivity).supportFragmentManager)

    /** The photo cells that the list shows. */
    private fun cells(list: RecyclerView?): List<PhotoVH> =
        (0 until (list?.childCount ?: 0)).mapNotNull { list!!.getChildViewHolder(list.getChildAt(it)) as? PhotoVH }

    private fun timelineCells(nav: Activity) = cells(find<TimelineFragment>(nav)?.view?.findViewById(R.id.recycler_view))

    /**
     * Signs in with photos of these names seeded and waits for the timeline to show them; returns its photo cells. A
     * video's data differs from the photos' (the app keeps one set of attributes per content).
     */
    private fun timeline(login: String, vararg names: String = arrayOf("IMG_1.jpg")): Pair<Activity, List<PhotoVH>> {
        // The login must already exist in the store; its user id owns the seeded photos.
        val owner = store.userByLogin(login).get("id").asString
        // Names ending in .mp4 get jpeg(32) and all others jpeg(64), so the video's data differs
        // from the photos'.
        names.forEach { TestPhotos.add(AppHost.backend!!, owner, jpeg(if (it.endsWith(".mp4")) 32 else 64), it) }
        val nav = signInPastOffer(login)
        // Waits until at least one cell per seeded name is laid out.
        frames(60) { timelineCells(nav).size >= names.size }
        return nav to timelineCells(nav)
    }

    /**
     * lastOrNull over fragments that still have a view picks the most recently added one of that
     * type, such as a sheet opened over an earlier one.
     */
    private inline fun <reified T : Fragment> find(nav: Activity): T? = fragments(nav).filterIsInstance<T>().lastOrNull { it.view != null }

    /** Clicks the view of this id in the sheet (or other fragment) of this type once it is shown. */
    private inline fun <reified T : Fragment> clickIn(nav: Activity, id: Int) {
        frames { find<T>(nav)?.view?.findViewById<View>(id)?.isShown == true }
        find<T>(nav)!!.requireView().findViewById<View>(id).performClick(); AppHost.idle()
    }

    /**
     * Gives one boolean per photo the login owns, true where deleted is above 0; a photo deleted
     * forever drops out of the list.
     */
    private fun trashed(login: String) = store.list("photo_items")
        .filter { it.get("owner").asString == store.userByLogin(login).get("id").asString }.map { it.get("deleted").asLong > 0 }

    /** Opens the first photo of the timeline full screen. */
    private fun preview(login: String, vararg names: String = arrayOf("IMG_1.jpg")): Activity {
        val (nav, cells) = timeline(login, *names)
        cells[0].itemView.performClick(); AppHost.idle()
        // Waits until the pager is shown with one page per seeded name.
        frames { find<PreviewFragment>(nav)?.view?.findViewById<ViewPager2>(R.id.view_pager2)?.let { it.isShown && it.adapter?.itemCount == names.size } == true }
        return nav
    }

    @Test
    fun tappingAPhotoShowsItFullScreen() {
        // The cell and the full-screen page show the photo's image, fetched with the session's headers.
        val (nav, cells) = timeline("b6")
        // A BitmapDrawable in the cover means the image has been fetched and set.
        frames { timelineCells(nav)[0].itemView.findViewById<ImageView>(R.id.cover).drawable is BitmapDrawable }
        cells[0].itemView.performClick(); AppHost.idle()
        // The first page is found by its View0 tag, and its image must load the same way.
        frames { find<PreviewFragment>(nav)?.view?.findViewWithTag<View>("View0")?.findViewById<ImageView>(R.id.photo_img)?.drawable is BitmapDrawable }
    }

    @Test
    fun photoInfoShowsTheSizeOfThePhoto() {
        val nav = preview("b7")
        nav.click(R.id.menu_more)
        clickIn<TimelineActionSheet>(nav, R.id.action_info)
        // startsWith because more follows the dimensions in the size text; the expected size
        // depends on the image timeline seeds for a .jpg name.
        frames { find<InfoActionSheet>(nav)?.view?.findViewById<TextView>(R.id.info_size)?.text?.startsWith("64 x 48") == true }
    }

    @Test
    fun deletingSelectedPhotosMovesThemToTheTrash() {
        val (nav, cells) = timeline("b8")
        cells[0].itemView.performLongClick(); AppHost.idle()
        clickIn<TimelineFragment>(nav, R.id.action_btn_more)
        clickIn<TimelineActionSheet>(nav, R.id.action_delete)
        positive()
        // The single seeded photo must now be marked deleted in the store.
        frames(30) { trashed("b8") == listOf(true) }
    }

    @Test
    fun trashRestoresDeletesForeverAndEmpties() {
        // Three photos are marked deleted straight in the store, so they start in the trash.
        seedPhotos("b9", 3).forEach { store.get("photo_items", it).apply { addProperty("deleted", store.now()); addProperty("updated", store.now()) } }
        val nav = signInPastOffer("b9")
        AppHost.photosPage(nav, R.id.toolbar_btn_search)
        clickIn<SearchFragment>(nav, R.id.deleted_suggestion)
        // A lambda, so each call re-reads the cells of the trash list.
        val trash = { cells(find<SearchFragment>(nav)?.view?.findViewById(R.id.timeline_rv)) }
        frames(60) { trash().size == 3 }
        // The trash's years are labelled beside its fast scroller.
        frames { (find<SearchFragment>(nav)?.view?.findViewById<android.view.ViewGroup>(R.id.years_layout)?.childCount ?: 0) > 0 }
        trash()[0].itemView.performLongClick(); AppHost.idle()
        clickIn<SearchFragment>(nav, R.id.action_btn_more)
        clickIn<TrashActionSheetSelected>(nav, R.id.action_restore); positive()
        // Restoring one photo leaves one not deleted in the store and two in the trash.
        frames(30) { trashed("b9").count { !it } == 1 && trash().size == 2 }
        trash()[0].itemView.performLongClick(); AppHost.idle()
        clickIn<SearchFragment>(nav, R.id.action_btn_more)
        clickIn<TrashActionSheetSelected>(nav, R.id.action_delete); positive()
        // Deleting forever removes the photo from the store, leaving two stored items and one in
        // the trash.
        frames(30) { trashed("b9").size == 2 && trash().size == 1 }
        clickIn<SearchFragment>(nav, R.id.action_btn_more)
        clickIn<TrashActionSheet>(nav, R.id.action_delete_all); positive()
        // Emptying the trash leaves only the restored photo, not deleted.
        frames(30) { trashed("b9") == listOf(false) }
    }

    /** The tab opens on its timeline; the wizard's "more settings" and the timeline's status widget open the settings. */
    @Test
    fun photoSettingsOpenFromTheWizardAndTheTimelineWidget() {
        // Media permissions are granted and an image is added to the media store, so the app can
        // read local media.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        Robolectric.setupContentProvider(SettingsJobsTest.MediaStoreProvider::class.java, MediaStore.AUTHORITY).add("DCIM/Camera", "IMG_1.jpg")
        val nav = signInPastOffer("b4")
        frames { AppHost.photosPage(nav) == 1 }
        clickIn<PhotosWizardActionSheet>(nav, R.id.continue_btn)
        clickIn<PhotosWizardActionSheet>(nav, R.id.more_settings_btn)
        frames { find<SettingsFragment>(nav)?.view?.findViewById<View>(R.id.switchAutoUpload)?.isShown == true }
        (nav as FragmentActivity).onBackPressedDispatcher.onBackPressed()
        val title = nav.getString(R.string.l_notification_autoUploadDisabled)
        // Back on the timeline, the status widget must show the auto-upload-disabled string before
        // it is tapped.
        frames(30) { find<TimelineFragment>(nav)?.view?.findViewById<TextView>(R.id.timeline_widget_title)?.text == title }
        clickIn<TimelineFragment>(nav, R.id.timeline_widget_layout_clickable)
        frames { AppHost.shown(nav) is SettingsFragment }
    }

    @Test
    fun filteringTheTimelineToPhotosHidesVideos() {
        val (nav, _) = timeline("b2", "IMG_1.jpg", "VID_1.mp4")
        nav.click(R.id.toolbar_btn_timeline)
        nav.click(R.id.toolbar_filter)
        clickIn<TimelineFilterActionSheet>(nav, R.id.action_photos)
        // Only the photo's cell remains after the photos filter.
        frames { timelineCells(nav).size == 1 }
    }

    @Test
    fun findingSimilarPhotosListsTheDuplicates() {
        val nav = preview("b21", "IMG_1.jpg", "IMG_2.jpg")
        nav.click(R.id.menu_more)
        clickIn<TimelineActionSheet>(nav, R.id.action_search_similar)
        // Both seeded photos must be listed as similar.
        frames { find<SimilarPhotosFragment>(nav)?.adapter?.itemCount == 2 }
    }

    @Test
    fun aFlashbacksPushShowsThePhotosOfThatDay() {
        val ids = seedPhotos("b19", 2)
        val nav = signInPastOffer("b19")
        // The push arrives as an intent to MainActivity carrying the seeded ids as a JSON array
        // string; the flashbacks screen is then looked for in the activity already signed in.
        AppHost.start(Intent(nav, MainActivity::class.java).putExtra("execute", "show_flashbacks")
            .putExtra("prev_years", "1").putExtra("photo_item_ids", JSONArray(ids).toString()))
        frames(60) { find<FlashbacksFragment>(nav)?.view?.findViewById<ViewPager2>(R.id.view_pager2)?.adapter?.itemCount == 2 }
    }

    @Test
    fun downloadingPhotosSavesThemInTheChosenFolder() {
        // Registers TreeProvider under the authority that the picker result's tree uri names.
        Robolectric.setupContentProvider(TreeProvider::class.java, "tree.test")
        val (nav, cells) = timeline("b10")
        cells[0].itemView.performLongClick(); AppHost.idle()
        clickIn<TimelineFragment>(nav, R.id.action_btn_more)
        clickIn<TimelineActionSheet>(nav, R.id.action_download)
        positive()
        // The folder picker's start is taken from the activity and answered with a tree uri on
        // tree.test, as if a folder had been chosen.
        val picker = shadowOf(nav).nextStartedActivityForResult
        shadowOf(nav).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri("tree.test", "phone")))
        // Passes once folder holds exactly one file the size of jpeg().
        frames(30) { folder.listFiles()!!.singleOrNull()?.length() == jpeg().size.toLong() }
    }
}
