package com.evsatro.cloudikephotos

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.content.ContentUris
import androidx.room.Room
import backend.BackendServer
import backend.TestPhotos
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity
import com.evsatro.cloudikephotos.core.download.DownloadedPaths
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepositoryImpl
import com.evsatro.cloudikephotos.core.upload.repository.network.UploadNetworkRepositoryImpl
import com.evsatro.cloudikephotos.core.upload.repository.network.uploaders.UploaderOld
import com.evsatro.cloudikephotos.core.utils.CryptoUtil
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLoggerImpl

import com.evsatro.cloudikecommon.exceptions.WrongPasswordException
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.evsatro.cloudikephotos.core.utils.NetworkMonitor
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/** The photo library's jobs through PhotoManager, as the app starts it, against the backend stand-in. PhotoManager is one per process: every test that prepares it belongs here. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotoJobsTest {
    private var backend: BackendServer? = null

    @After
    fun stop() {
        if (PhotoManager.isPreparedToWork) PhotoManager.handleLogout().blockingAwait(20, TimeUnit.SECONDS)
        backend?.stop()
    }

    private fun <T> onIo(read: () -> T): T = Single.fromCallable(read).subscribeOn(Schedulers.io()).blockingGet()

    private fun photoCount() = onIo {
        PhotoManager.database(false).timelineDao()
            .getBackendItemCountByTypeAsync(PhotoAttrEntity.MediaType.PHOTO.name).blockingFirst()
    }

    private fun trashCount() = onIo { PhotoManager.database(false).timelineDao().getBackendTrashPhotosCount() }

    /** Puts the device on Wi-Fi (the photo client refuses every request while roaming) and starts the stand-in with a signed-in user: its token. */
    private fun startBackend(login: String): String {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        })
        NetworkMonitor::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        return BackendServer().start().also { backend = it }.store.createSession(login)
    }

    /** Prepares PhotoManager as App does for the user of this token. */
    private fun prepare(token: String) {
        if (!PhotoManager.isInitialized) {
            PhotoManager.initInstance(RuntimeEnvironment.getApplication(), PhotoManager.CompetitionMode.STANDALONE, "com.evsatro.NO_COMPETITOR_APP", false)
        }
        PhotoManager.prepareToWork(backend!!.url("/"), token, backend!!.store.userForToken(token), "test")
    }

    @Test
    fun fullScanReadsEveryPageThenIncrementalScanAddsNewAndTrashedItems() {
        val token = startBackend("scan")
        val server = backend!!
        val userId = server.store.userForToken(token)
        // One more than the scan's page size of 500, so the full scan follows a next link.
        val ids = (0..500).map { TestPhotos.add(server, userId, byteArrayOf(it.toByte(), 1), "p$it.jpg") }
        prepare(token)

        PhotoManager.timeline.reloadBackend(false).blockingAwait(30, TimeUnit.SECONDS).let { assertTrue(it) }
        assertEquals(501, photoCount())

        val trash = """{"action":"delete_items","sources":["${server.url("/api/2/users/$userId/photos/items/${ids[0]}")}"]}"""
        OkHttpClient().newCall(
            Request.Builder().url(server.url("/api/2/users/$userId/photos/operations"))
                .header(BackendServer.AUTH_HEADER, token)
                .post(trash.toRequestBody("application/json".toMediaType())).build()
        ).execute().use { assertEquals(201, it.code) }
        TestPhotos.add(server, userId, byteArrayOf(9, 9, 9), "new.jpg")

        PhotoManager.timeline.reloadBackend(false).blockingAwait(30, TimeUnit.SECONDS).let { assertTrue(it) }
        assertEquals(501, photoCount())
        assertEquals(1, trashCount())
    }

    @Test
    fun withoutTheResumableLinkInTheSummaryAPhotoGoesUpAsAStorageObject() {
        prepare(startBackend("parts"))
        val server = backend!!.apply { store.resumableUploads = false }
        val context = RuntimeEnvironment.getApplication()
        val data = ByteArray(200_000) { (it * 13 + it / 5).toByte() }
        val file = File(context.filesDir, "IMG_2.jpg").apply { writeBytes(data) }
        shadowOf(context.contentResolver).registerInputStreamSupplier(
            ContentUris.withAppendedId(LocalMediaTypeContainer.PHOTO.mediaUri, 8)
        ) { data.inputStream() }
        val db = Room.inMemoryDatabaseBuilder(context, PhotoDatabase::class.java).allowMainThreadQueries().build()
        val dao = db.uploadDao()
        val checksum = CryptoUtil.digestToChecksum(MessageDigest.getInstance("SHA-1").digest(data))
        val attr = PhotoAttrEntity(0, mediaType = "PHOTO", mimeType = "image/jpeg", size = data.size.toLong(), checksum = checksum)
        attr.autoId = dao.insertPhotoAttr(attr)
        val localFile = LocalFileEntity(0, attr.autoId, localId = 8, path = file.path, takenAt = 1000, modifiedAt = 1000)
        localFile.autoId = db.timelineDao().insertLocalFile(localFile)
        val photo = PhotoMasterEntity(0, attr.autoId, createdOrigAt = 1000, isMyOwn = true)
        photo.autoId = dao.insertPhoto(photo)
        val upload = UploadEntity(0, photoId = photo.autoId)
        upload.autoId = dao.insertUpload(upload)

        // An earlier run may have found a link: the app drops it when the proxy fails.
        val uploader = UploadNetworkRepositoryImpl(context).apply { setProxyNotAvailable() }
            .createUploader(UploadDatabaseRepositoryImpl(db), TargetLoggerImpl("UploadTest"))
        assertTrue(uploader is UploaderOld)
        uploader.upload(UploaderItem(photo, attr, upload, localFile, PhotoMasterEntity.UploadStatus.PENDING)).blockingAwait()

        val item = server.store.get("photo_items", dao.getPhotoById(photo.autoId)!!.backendId)
        assertArrayEquals(data, server.store.blob(item.get("blob").asString))
        db.close()
    }

    @Test
    fun aDownloadCutOffMidwayContinuesWithARangeToTheWholeFile() {
        val token = startBackend("download")
        val server = backend!!
        val userId = server.store.userForToken(token)
        val data = ByteArray(300_000) { (it * 7 + it / 3).toByte() }
        val id = TestPhotos.add(server, userId, data, "d.jpg")
        prepare(token)
        // Every answer of the data breaks off after 200000 bytes: only a range from there completes the file.
        server.store.downloadsBreakAfter = 200_000
        val photo = PhotoItem(
            0, true, id, null, 0, null, null, PhotoItem.MediaType.PHOTO, 0, 0, null, null, null, null,
            server.url("/api/2/users/$userId/photos/items/$id/content"), data.size.toLong(), null, null, null, PhotoItem.UploadStatus.DONE
        )
        val done = PhotoManager.timeline.operations.downloadPhotos(listOf(photo), PhotoManager.context.filesDir.path)
            .statusObservable.blockingLast()
        assertArrayEquals(data, File((done.downloadedTargets as DownloadedPaths).pathList.single()).readBytes())
    }

    @Test
    fun passwordLinkCarriesItsSettingsToTheServerAndOpensOnlyWithItsPassword() {
        prepare(startBackend("owner"))
        val server = backend!!
        val album = PhotoManager.albums.createAlbum("Trip", AlbumItem.AlbumType.SIMPLE, emptyList()).single.blockingGet()
        // The expiry as the app's link settings screen writes it.
        val configuration = SharedLinkItem.Configuration(
            SharedLinkItem.Type.PASSWORD_PROTECTED, "secret", "2030-01-01T00:00:00+0000", SharedLinkItem.Permission.ALLOW_EDITING
        )
        val link = PhotoManager.sharedLinks.createSharedLink(album.id, configuration).single.blockingGet().sharedLinkItem.link

        val share = server.store.list("photo_shares").single { it["album_id"].asString == album.id }
        assertEquals(listOf("password", "secret", "2030-01-01T00:00:00+0000", "write"),
            listOf("access_type", "password", "expires", "permission").map { share[it].asString })

        // Someone else opens the link.
        PhotoManager.handleLogout().blockingAwait(20, TimeUnit.SECONDS)
        prepare(server.store.createSession("friend"))
        PhotoManager.sharedLinks.openSharedLink(link, "wrong").single.test().awaitDone(20, TimeUnit.SECONDS)
            .assertError(WrongPasswordException::class.java)
        val opened = PhotoManager.sharedLinks.openSharedLink(link, "secret").single.blockingGet()
        assertEquals(album.id, opened.id)
    }
}
