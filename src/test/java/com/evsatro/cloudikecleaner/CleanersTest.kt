package com.evsatro.cloudikecleaner

import android.app.AppOpsManager
import android.app.Application
import android.os.Environment
import android.provider.MediaStore
import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.CleanerManagerImpl
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.core.cleaner.photos.PhotoCleaner
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.BackendPhotoInspector
import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.MediaNodeInspector
import com.evsatro.cloudikecleaner.dagger.module.SupportModule
import com.evsatro.cloudikecleaner.data.dto.TrashPhotoItem
import com.evsatro.cloudikecleaner.data.internaldto.BackendPhotoDto
import com.evsatro.cloudikecleaner.data.internaldto.LocalMediaFileDto
import com.evsatro.cloudikecleaner.data.internaldto.MediaNodeDto
import com.evsatro.cloudikecleaner.data.types.DeleteStatus
import com.evsatro.cloudikecleaner.data.types.MediaType
import com.evsatro.cloudikecleaner.repository.photo.LibraryPhotoRepository
import com.evsatro.cloudikecleaner.tool.checksum.ChecksumCalculatorImpl
import com.evsatro.cloudikecleaner.tool.uri.UriHelperImpl
import com.evsatro.cloudikecleaner.data.dto.TrashFileItem
import com.evsatro.cloudikecleaner.tool.condition.Condition
import com.evsatro.cloudikecleaner.tool.condition.ConditionManagerImpl
import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapperImpl
import com.evsatro.cloudikecleaner.tool.permission.PermissionInspectorImpl
import com.evsatro.cloudikecleaner.tool.roaming.RoamingInspectorImpl
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import backend.BackendServer
import backend.TestPhotos
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CleanersTest {

    private val context = RuntimeEnvironment.getApplication()
    private val logger = LoggerWrapperImpl()
    /**
     * Used only by the photo cleaner built in the last test; CleanerManagerImpl is given nothing
     * but the context.
     */
    private val conditions = ConditionManagerImpl(logger, RoamingInspectorImpl(context, logger))
    private lateinit var root: File
    private lateinit var manager: CleanerManagerImpl
    /**
     * Set only by the test that starts a server, so stopBackend has something to stop only after
     * that test.
     */
    private var backend: BackendServer? = null

    @Before
    fun setUp() {
        // Files are created under the shadow external storage root, which is registered with
        // ShadowEnvironment as an external dir.
        root = Environment.getExternalStorageDirectory().apply { mkdirs() }
        ShadowEnvironment.addExternalDir(root.absolutePath)
        // Grants the manage-external-storage app-op. The refusal test revokes it and expects
        // PermissionsNotGrantedException from analyze.
        storageManager(AppOpsManager.MODE_ALLOWED)
        // as the app does: App makes the manager, CleanerHelper prepares it and takes its cleaners
        manager = CleanerManagerImpl(context)
        // prepareToWork is a suspend call. A fresh manager that skipped it refuses getCleaner, as
        // the refusal test checks.
        runBlocking { manager.prepareToWork(clientId = "token", baseUrl = "http://localhost/", userProfileId = "1", userAgent = "test") }
    }

    @After
    fun stopBackend() {
        backend?.stop()
    }

    /**
     * Sets the mode of OPSTR_MANAGE_EXTERNAL_STORAGE for this app's uid and package on the shadow
     * AppOpsManager.
     */
    private fun storageManager(mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, mode)

    /**
     * Writes a file of the given number of zero bytes at path under dir, creating its parent
     * folders first. With the default, a.apk is 10 bytes long.
     */
    private fun file(path: String, bytes: Int = 10, dir: File = root) =
        File(dir, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)) }

    /**
     * Starts block as a coroutine in manager.scope and waits for it. Every analyze and clear in
     * these tests goes through here, because a cleaner called outside that scope throws
     * IllegalArgumentException.
     */
    private fun <T> inScope(block: suspend () -> T): T = runBlocking { manager.scope.async { block() }.await() }

    @Suppress("UNCHECKED_CAST")
    private fun Cleaner.analyzed(): List<TrashFileItem> {
        inScope { analyze(true) }
        return (stateFlow.value as CleanerState.Analyzed<TrashFileItem>).items
    }

    @Test
    fun apkCleanerFindsApksAndDeletesOnlyTheSelected() {
        val a = file("a.apk")
        val b = file("Download/old/b.apk", 20)
        // c.APK with an upper-case extension and notes.txt must not be found. Only a.apk and the
        // nested Download/old/b.apk are expected.
        file("c.APK")
        file("notes.txt")
        val apk = manager.getCleaner(CleanerType.APK)

        val found = apk.analyzed()
        assertEquals(setOf(a.absolutePath, b.absolutePath), found.map { it.path }.toSet())
        // size is the file's byte count, and b.apk was written with 20 bytes.
        assertEquals(20L, found.first { it.name == "b.apk" }.size)

        // Only a.apk is passed to clear, so b.apk must survive.
        inScope { apk.clear(found.filter { it.name == "a.apk" }) }
        assertFalse(a.exists())
        assertTrue(b.exists())
        // The Cleaned state lists just the items passed to clear.
        assertEquals(listOf("a.apk"), (apk.stateFlow.value as CleanerState.Cleaned<*>).items.map { it.name })
        // a quick analyze gives the last result less what was cleaned
        inScope { apk.analyze(false) }
        assertEquals(listOf("b.apk"), (apk.stateFlow.value as CleanerState.Analyzed<*>).items.map { it.name })
    }

    @Test
    fun thumbnailCleanerFindsThumbnailFoldersWithImages() {
        // The setup is two images in DCIM/.thumbnails, 100 and 50 bytes, one in
        // Movies/.thumbnails, and only a text file in Pictures/.thumbnails, which must not be
        // reported.
        file("DCIM/.thumbnails/1.jpg", 100)
        file("DCIM/.thumbnails/2.jpeg", 50)
        val movies = file("Movies/.thumbnails/3.jpg").parentFile!!
        file("Pictures/.thumbnails/index.txt")
        val thumbnails = manager.getCleaner(CleanerType.THUMBNAIL)

        val found = thumbnails.analyzed()
        // Items are whole .thumbnails folders, compared as paths relative to root.
        assertEquals(setOf("DCIM/.thumbnails", "Movies/.thumbnails"), found.map { File(it.path).relativeTo(root).path }.toSet())
        val dcim = found.first { it.path.contains("DCIM") }
        // The check asks for at least the 100 + 50 bytes of the two images in the folder.
        assertTrue(dcim.size >= 150)

        // Clearing the DCIM item removes the folder itself, and the Movies folder stays.
        inScope { thumbnails.clear(listOf(dcim)) }
        assertFalse(File(dcim.path).exists())
        assertTrue(movies.exists())
    }

    @Test
    fun downloadCleanerFindsMediaStoreDownloadsAndPrunesEmptyFolders() {
        // TestMediaStore serves the MediaStore authority. Both files are registered in it as
        // Downloads rows, including y.zip in a subfolder.
        val media = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val x = file("x.pdf", 30, downloadDir)
        val y = file("sub/y.zip", 40, downloadDir)
        media.add(MediaStore.Downloads.EXTERNAL_CONTENT_URI, x)
        media.add(MediaStore.Downloads.EXTERNAL_CONTENT_URI, y)
        val downloads = manager.getCleaner(CleanerType.DOWNLOAD)

        val found = downloads.analyzed()
        // Expects names with byte sizes, x.pdf 30 and y.zip 40. The nested file is reported by its
        // name alone.
        assertEquals(setOf("x.pdf" to 30L, "y.zip" to 40L), found.map { it.name to it.size }.toSet())

        inScope { downloads.clear(found.filter { it.name == "y.zip" }) }
        assertFalse(y.exists())
        // Once y.zip is gone its folder sub is empty and is removed as well, while x.pdf in the
        // Downloads folder stays.
        assertFalse(y.parentFile!!.exists())
        assertTrue(x.exists())
    }

    @Test
    fun cleanersRefuseWorkWithoutPreparationOrPermission() {
        try {
            // A manager that never ran prepareToWork throws IllegalStateException from getCleaner.
            CleanerManagerImpl(context).getCleaner(CleanerType.APK)
            fail()
        } catch (expected: IllegalStateException) {
        }
        val apk = manager.getCleaner(CleanerType.APK)
        // The app-op is revoked after the cleaner already exists, so the permission is checked
        // when analyze runs.
        storageManager(AppOpsManager.MODE_IGNORED)
        try {
            inScope { apk.analyze(true) }
            fail()
        } catch (expected: PermissionsNotGrantedException) {
        }
        // outside the library's scope nothing runs
        try {
            runBlocking { apk.analyze(true) }
            fail()
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun photoCleanerDeletesOnlyLocalCopiesOfPhotosBackedUpOnTheBackend() {
        // The server runs locally. Keeping it in backend lets stopBackend shut it down even when
        // an assertion fails.
        val server = BackendServer().start().also { backend = it }
        // The session token belongs to a new user, and that user's id is the owner of the photos
        // stored below.
        val token = server.store.createSession("cleaner")
        val userId = server.store.userForToken(token)
        val media = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        fun local(path: String, bytes: ByteArray): LocalMediaFileDto {
            val f = file(path).apply { writeBytes(bytes) }
            return LocalMediaFileDto(0, media.add(images, f), f.absolutePath, f.name, f.length(), MediaType.PHOTO)
        }
        // Formats a checksum as the nodes carry it: the prefix "sha1:" followed by the URL-safe
        // Base64 of the SHA-1 digest.
        fun sha1(bytes: ByteArray) = "sha1:" + Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes))

        val beach = ByteArray(300) { it.toByte() }
        val cat = ByteArray(200) { 7 }
        // Two local copies of the same beach bytes at different paths, so both match node 1's
        // checksum.
        val beachCopies = listOf(local("DCIM/beach.jpg", beach), local("Pictures/beach (1).jpg", beach))
        // edited on the device after its upload: the checksum no longer matches
        val catEdited = local("DCIM/cat.jpg", cat + 1)
        // Each node pairs a checksum and a size with a backend photo, uploaded through TestPhotos
        // so it exists on the server, and with its local copies. Node 2 lists the edited cat file,
        // whose 201 bytes no longer match.
        val nodes = listOf(
            MediaNodeDto(1, MediaType.PHOTO, sha1(beach), 300, listOf(BackendPhotoDto(1, TestPhotos.add(server, userId, beach, "beach.jpg"), null)), beachCopies),
            MediaNodeDto(2, MediaType.PHOTO, sha1(cat), 200, listOf(BackendPhotoDto(2, TestPhotos.add(server, userId, cat, "cat.jpg"), null)), listOf(catEdited)),
        )
        // the photos library's part: its local files that have a backed-up photo
        val library = object : LibraryPhotoRepository {
            // fetch hands the prepared nodes to the cleaner unchanged.
            override suspend fun fetch() = nodes
            // Deletes the row through the content resolver by the file's localId. A delete count
            // of 0 reports UNKNOWN rather than SUCCESS.
            override suspend fun delete(file: LocalMediaFileDto) =
                if (context.contentResolver.delete(UriHelperImpl().getPhotoUri(file.localId), null, null) > 0) DeleteStatus.SUCCESS
                else DeleteStatus.UNKNOWN
        }
        shadowOf(context).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        val service = SupportModule(context, token, server.baseUrl, userId, "test").provideEvsatroService(logger, null)
        // BackendPhotoInspector reaches the local server through the service built from the
        // server's base URL and the session token.
        val inspector = MediaNodeInspector(logger, BackendPhotoInspector(token, userId, service, logger), ChecksumCalculatorImpl(context, UriHelperImpl()), 2)
        // the photos library's repository needs PhotoManager: the cleaner is built here around the stand-in one
        conditions.set(Condition.PREPARED_FOR_WORK, true)
        val photos = PhotoCleaner(logger, PermissionInspectorImpl(context), conditions, inspector, library)

        inScope { photos.analyze(true) }
        @Suppress("UNCHECKED_CAST")
        val found = (photos.stateFlow.value as CleanerState.Analyzed<TrashPhotoItem>).items
        // Analyze reports all three local files, the edited cat included.
        assertEquals(3, found.size)

        // Every found item is passed to clear, yet only the beach copies, whose bytes match their
        // backend photo, end up in the Cleaned state and are deleted.
        inScope { photos.clear(found) }
        assertEquals(setOf("beach.jpg", "beach (1).jpg"), (photos.stateFlow.value as CleanerState.Cleaned<*>).items.map { it.name }.toSet())
        beachCopies.forEach { assertFalse(File(it.path!!).exists()) }
        // The edited cat file keeps its local copy because its checksum differs from the backed-up
        // photo.
        assertTrue(File(catEdited.path!!).exists())
    }
}
