/*
 * Covers file jobs in Files: opening a downloaded file with another app, cancelling a download to
 * the cache, listing a download's local destination, searching by name, downloading into a folder
 * the user picks, and uploading an image shared from another app. Files are put on the backend
 * through filesTab or TestFiles, and each file's content is its own path, so "/note.txt" holds the
 * text "/note.txt". Each test then drives either the screens or FileManager's downloader and
 * browser. Results are awaited with AppHost.waitFor and then asserted, by setting local variables
 * from RxJava subscriptions or by reading the backend's store and the files written.
 */
package com.evsatro.evsatro

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import androidx.activity.ComponentActivity
import backend.TestFiles
import com.evsatro.cloudikecleaner.TestMediaStore
import com.evsatro.cloudikefiles.TestDocumentsProvider
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.exception.DownloadCancelled
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.evsatro.AppHost.action
import com.evsatro.evsatro.AppHost.filesTab
import com.evsatro.evsatro.AppHost.find
import com.evsatro.evsatro.AppHost.freeSpace
import com.evsatro.evsatro.AppHost.row
import com.evsatro.evsatro.AppHost.shown
import com.evsatro.evsatro.AppHost.tap
import com.evsatro.evsatro.AppHost.uid
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.files.FilesHomeFragment
import com.evsatro.evsatro.ui.files.open.OpenWithFragment
import com.evsatro.evsatro.ui.files.select.UploadToFragment
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.Observable
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** File jobs from the start: opening, exporting, uploading and searching files, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FileOpenJobsTest {
    companion object {
        /**
         * The backend starts once and serves every test of the class.
         */
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }

        /**
         * Authority of the documents provider registered in documents(); the picked tree URI is
         * built from it too.
         */
        const val DOCS = "com.example.documents"
    }

    /**
     * Signs out after each test, so the next filesTab starts a new session.
     */
    @After fun signOut() = AppHost.signOut()

    @Test
    fun aTappedFileIsDownloadedAndOpenedWithAnotherApp() {
        freeSpace()
        // Registers an app that handles ACTION_VIEW for text/plain, so the open-with button has
        // somewhere to send the file.
        AppHost.installed("com.example.notes/.View", IntentFilter(Intent.ACTION_VIEW, "text/plain"))
        val nav = filesTab("files_open", "/note.txt")
        tap(row(nav, "note.txt"))
        AppHost.waitFor(30) { find<OpenWithFragment>(nav)?.view != null }
        find<OpenWithFragment>(nav)!!.requireView().findViewById<View>(R.id.open_with_btn).performClick()
        AppHost.idle()
        // The shadow records the started activity instead of launching it, so its intent can be
        // read back.
        val opened = shadowOf(nav).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The URI handed to the other app must be readable through the content resolver and hold
        // the file's content, its path.
        assertEquals("/note.txt", nav.contentResolver.openInputStream(opened.data!!)!!.use { String(it.readBytes()) })
        (nav as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        // Back must return to the Files list, not leave the preview open.
        AppHost.frames { shown(nav) is FilesHomeFragment }
    }

    @Test
    fun cancellingOneFileOfADownloadToTheCacheEndsItAsCancelled() {
        freeSpace()
        val nav = filesTab("files_cancel", "/a.txt", "/b.txt")
        // The two items the list shows, passed to the downloader exactly as the list holds them.
        val items = find<FilesHomeFragment>(nav)!!.adapter.currentList
        var error: Throwable? = null
        // Errors are captured through onError; success does nothing.
        FileManager.downloader.getCachedQueueObservable(items).subscribe({}, { error = it })
        // Cancels the first file only, passed as a copy that carries a download operation for its
        // path at progress 0.
        FileManager.downloader.cancelFile(items[0].copy(operation = OperationDownload(items[0].path, 0F)))
        AppHost.waitFor { error != null }
        // Cancelling one file ends the whole queue's observable with DownloadCancelled, not just
        // that file.
        assertTrue(error is DownloadCancelled)
    }

    @Test
    fun aFileBeingDownloadedIsListedWithItsLocalDestination() {
        freeSpace()
        val nav = filesTab("files_dest", "/note.txt")
        // The destination folder is created up front under the app's files directory.
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "Downloads").apply { mkdirs() }
        // single() also checks that the root holds just one item.
        FileManager.downloader.enqueueFile(find<FilesHomeFragment>(nav)!!.adapter.currentList.single(), dir.path)
        var listed: FileItem? = null
        // firstElement() takes the first listing only; single() fails if the root then holds
        // anything else.
        FileManager.browser.getDirectoryContentObservable("/", FileTreeBrowser.Sort.NO_SORTING).firstElement().subscribe { listed = it.single() }
        AppHost.waitFor { listed != null }
        // The listed item points at destination folder + name, e.g. ".../Downloads/note.txt".
        assertEquals(File(dir, "note.txt").path, listed!!.localPath)
    }

    @Test
    fun searchFindsTheFilesWhoseNamesMatch() {
        // Each file's content is its path; the files are written before sign-in.
        for (p in listOf("/report.txt", "/Docs/report-2.txt", "/photo.jpg")) TestFiles.write(AppHost.backend!!, uid("files_search"), p, p.toByteArray())
        AppHost.signIn("files_search")
        var found: List<String>? = null
        // The query is "report" in "/"; sorting gives a fixed order, and "/Docs/..." comes before
        // "/report..." because 'D' sorts before 'r'.
        FileManager.browser.search(Observable.just("report"), "/").subscribe { found = it.map { item -> item.path }.sorted() }
        AppHost.waitFor { found != null }
        // Matching covers files in subfolders, and "photo.jpg" is left out.
        assertEquals(listOf("/Docs/report-2.txt", "/report.txt"), found)
    }

    /** The device's documents provider, as the system's pickers offer it. */
    private fun documents(): TestDocumentsProvider {
        val app = RuntimeEnvironment.getApplication()
        val info = ProviderInfo().apply {
            // MANAGE_DOCUMENTS guards both reads and writes, as for a system documents provider.
            authority = DOCS; packageName = app.packageName; name = TestDocumentsProvider::class.java.name
            applicationInfo = app.applicationInfo; exported = true; grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        shadowOf(app.packageManager).addOrUpdateProvider(info)
        // The DocumentsContract.PROVIDER_INTERFACE filter is how documents providers are found
        // through the package manager.
        shadowOf(app.packageManager).addIntentFilterForProvider(ComponentName(app, info.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        // Builds and creates the provider with the same info, so its authority matches DOCS.
        return Robolectric.buildContentProvider(TestDocumentsProvider::class.java).create(info).get()
    }

    @Test
    fun aFileIsDownloadedIntoAFolderThatTheUserPicks() {
        freeSpace()
        val docs = documents()
        // The folder's document id "Downloads" is what the tree URI below names.
        File(docs.base, "Downloads").mkdirs()
        val nav = filesTab("files_download", "/note.txt")
        action(nav, "note.txt", R.id.action_download)
        // The download action asks the system picker for a folder tree; the shadow records the
        // request.
        val pick = shadowOf(nav).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        // The test answers as the picker would, with RESULT_OK and the tree URI of the "Downloads"
        // document.
        shadowOf(nav).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri(DOCS, "Downloads")))
        // The file must appear in the picked folder holding its content, its path.
        AppHost.waitFor(30) { File(docs.base, "Downloads/note.txt").let { it.exists() && it.readText() == "/note.txt" } }
    }

    @Test
    fun aFileSharedFromAnotherAppIsUploadedToTheChosenFolder() {
        freeSpace()
        // Registers the media store provider; media.add returns the id appended to the images URI
        // below.
        val media = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val photo = File(RuntimeEnvironment.getApplication().filesDir, "beach.jpg").apply { writeText("a photo from the gallery") }
        // the folder holds a file of that name already: the shared one replaces it
        filesTab("files_upload", "/a.txt", "/beach.jpg")
        // An ACTION_SEND for a JPEG with the photo's content URI in EXTRA_STREAM, aimed straight
        // at NavActivity.
        val share = Intent(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(images, media.add(images, photo)))
            .setClassName(RuntimeEnvironment.getApplication(), NavActivity::class.java.name)
        val nav = AppHost.start(share).get()
        // Waits for the confirm button itself, since the fragment's view can exist before the
        // button is found.
        AppHost.waitFor { find<UploadToFragment>(nav)?.view?.findViewById<View>(R.id.confirm_btn) != null }
        find<UploadToFragment>(nav)!!.requireView().findViewById<View>(R.id.confirm_btn).performClick()
        val store = AppHost.backend!!.store
        // The user's file table is keyed by path; its row names a blob, and the blob's text must
        // be the shared photo's, proving it replaced the old "/beach.jpg".
        AppHost.waitFor(60) { store.table("fs:" + uid("files_upload"))["/beach.jpg"]?.let { String(store.blob(it.get("blob").asString)) } == "a photo from the gallery" }
    }
}
