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
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import backend.TestFiles
import com.evsatro.cloudikecleaner.TestMediaStore
import com.evsatro.evsatro.ui.files.FilesAddActionSheet
import com.evsatro.evsatro.ui.files.FilesHomeFragment
import com.evsatro.evsatro.ui.files.select.LocalMediaFragment
import com.evsatro.evsatro.ui.files.wizard.FilesWizardActionSheet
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
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers

/** C10 from the Files tab's add sheet: uploading device media and other files, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FileUploadJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun backend() { AppHost.startBackend() }

        const val DOCS = "com.example.documents"
    }

    @After fun signOut() = AppHost.signOut()

    private fun uid(login: String) = AppHost.backend!!.store.userByLogin(login).get("id").asString

    /** Seeds the user's files, signs in and opens the Files tab, past the wizard. */
    private fun filesTab(login: String, vararg paths: String): Activity {
        for (p in paths) TestFiles.write(AppHost.backend!!, uid(login), p, p.toByteArray())
        val nav = AppHost.signIn(login)
        nav.findViewById<View>(R.id.fragment_files).performClick()
        continueWizard(nav)
        AppHost.waitFor { find<FilesHomeFragment>(nav) != null && row(nav, paths.first().substringAfterLast('/')) != null }
        return nav
    }

    /** Waits for the files wizard and presses its continue button, and again on its import page, until it closes. */
    private fun continueWizard(nav: Activity) {
        AppHost.waitFor { find<FilesWizardActionSheet>(nav)?.view?.findViewById<View>(R.id.continue_btn)?.hasOnClickListeners() == true }
        find<FilesWizardActionSheet>(nav)!!.requireView().findViewById<View>(R.id.continue_btn).performClick()
        AppHost.idle()
        if (find<FilesWizardActionSheet>(nav) == null) return
        AppHost.waitFor { find<FilesWizardActionSheet>(nav)!!.requireView().findViewById<View>(R.id.go_to_import).isShown }
        find<FilesWizardActionSheet>(nav)!!.requireView().findViewById<View>(R.id.continue_btn).performClick()
        AppHost.idle()
    }

    private inline fun <reified T : Fragment> find(nav: Activity): T? = all((nav as FragmentActivity).supportFragmentManager).filterIsInstance<T>().firstOrNull()

    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The home files list's row whose texts include the name. */
    private fun row(nav: Activity, name: String): View? {
        val list = find<FilesHomeFragment>(nav)?.view?.findViewById<RecyclerView>(R.id.recycler_view) ?: return null
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { name in texts(it) }
    }

    /** The device's app storage has a few GB free (Robolectric's file system reports none). */
    private fun freeSpace() = ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], 2_000_000, 1_000_000, 1_000_000)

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
