package com.evsatro.evsatro

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikecleaner.TestMediaStore
import com.evsatro.evsatro.AppHost.filesTab
import com.evsatro.evsatro.AppHost.find
import com.evsatro.evsatro.AppHost.freeSpace
import com.evsatro.evsatro.AppHost.uid
import com.evsatro.evsatro.ui.files.FilesAddActionSheet
import com.evsatro.evsatro.ui.files.FilesHomeFragment
import com.evsatro.evsatro.ui.files.select.LocalMediaFragment
import com.telkomsigma.mobilecloudbisnis.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Uploading from the Files tab's add sheet: device media and other files, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FileUploadJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }

        const val DOCS = "com.example.documents"
    }

    @After fun signOut() = AppHost.signOut()

    /** Taps the Files tab's add button and, on the sheet it opens, one of its actions. */
    private fun addSheetAction(nav: Activity, id: Int) {
        find<FilesHomeFragment>(nav)!!.requireView().findViewById<View>(R.id.files_fab).performClick()
        AppHost.waitFor { find<FilesAddActionSheet>(nav)?.view != null }
        find<FilesAddActionSheet>(nav)!!.requireView().findViewById<View>(id).performClick()
        AppHost.idle()
    }

    /** The user's file at the path on the backend stand-in, as text. */
    private fun stored(login: String, path: String): String? {
        val store = AppHost.backend!!.store
        return store.table("fs:" + uid(login))[path]?.let { String(store.blob(it.get("blob").asString)) }
    }

    @Test
    fun aPhotoPickedFromTheDeviceMediaIsUploaded() {
        freeSpace()
        val app = RuntimeEnvironment.getApplication()
        val media = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        media.add(MediaStore.Files.getContentUri("external"), File(app.filesDir, "beach.jpg").apply { writeText("a photo on the device") })
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION)
        val nav = filesTab("files_media", "/a.txt")
        // the app's own media screen is what a device without the system photo picker (before Android 11) shows
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try { addSheetAction(nav, R.id.action_upload_media) } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
        AppHost.waitFor { (find<LocalMediaFragment>(nav)?.view?.findViewById<RecyclerView>(R.id.recycler_view)?.childCount ?: 0) > 0 }
        val screen = find<LocalMediaFragment>(nav)!!
        screen.requireView().findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).performClick()
        AppHost.idle()
        assertEquals(setOf(File(app.filesDir, "beach.jpg").path), screen.selectedPaths)
        (screen.view?.findViewById(R.id.toolbar_confirm) ?: nav.findViewById<View>(R.id.toolbar_confirm)).performClick()
        AppHost.waitFor(60) { stored("files_media", "/beach.jpg") == "a photo on the device" }
    }

    /**
     * The app behind the document that the system picker returns: its uri's last segment names a file under the app's
     * files folder, which it serves with the openable columns. (Robolectric's resolver hands a plain query straight to
     * the provider, which a DocumentsProvider refuses; on a device the resolver turns it into the form it takes.)
     */
    class PickedDocuments : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.filesDir, uri.lastPathSegment!!)

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            return MatrixCursor(columns).apply {
                addRow(columns.map { if (it == OpenableColumns.DISPLAY_NAME) file(uri).name else if (it == OpenableColumns.SIZE) file(uri).length() else null })
            }
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

        override fun getType(uri: Uri): String = "application/octet-stream"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun aFilePickedWithTheSystemPickerIsUploaded() {
        freeSpace()
        Robolectric.setupContentProvider(PickedDocuments::class.java, DOCS)
        File(RuntimeEnvironment.getApplication().filesDir, "report.pdf").writeText("a report on the device")
        val nav = filesTab("files_other", "/a.txt")
        addSheetAction(nav, R.id.action_upload_other_files)
        val pick = shadowOf(nav).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(nav).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildDocumentUri(DOCS, "report.pdf")))
        AppHost.waitFor(60) { stored("files_other", "/report.pdf") == "a report on the device" }
    }
}
