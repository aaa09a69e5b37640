package com.evsatro.cloudikephotos

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import backend.BackendServer
import backend.TestPhotos

import com.evsatro.cloudikecommon.exceptions.WrongPasswordException
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.utils.NetworkMonitor
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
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

    /** Starts PhotoManager as the app does, signed in with the session's token. */
    private fun prepare(server: BackendServer, token: String, userId: String) {
        val app = RuntimeEnvironment.getApplication()
        // The device is on Wi-Fi: the photo client refuses every request while roaming.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        })
        NetworkMonitor::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        if (!PhotoManager.isInitialized) {
            PhotoManager.initInstance(app, PhotoManager.CompetitionMode.STANDALONE, "com.evsatro.NO_COMPETITOR_APP", false)
        }
        PhotoManager.prepareToWork(server.url("/"), token, userId, "test")
    }

    @Test
    fun fullScanReadsEveryPageThenIncrementalScanAddsNewAndTrashedItems() {
        val server = BackendServer().start().also { backend = it }
        val token = server.store.createSession("scan")
        val userId = server.store.userForToken(token)
        // One more than the scan's page size of 500, so the full scan follows a next link.
        val ids = (0..500).map { TestPhotos.add(server, userId, byteArrayOf(it.toByte(), 1), "p$it.jpg") }
        prepare(server, token, userId)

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
    fun passwordLinkCarriesItsSettingsToTheServerAndOpensOnlyWithItsPassword() {
        val server = BackendServer().start().also { backend = it }
        val owner = server.store.createSession("owner")
        prepare(server, owner, server.store.userForToken(owner))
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
        val friend = server.store.createSession("friend")
        prepare(server, friend, server.store.userForToken(friend))
        PhotoManager.sharedLinks.openSharedLink(link, "wrong").single.test().awaitDone(20, TimeUnit.SECONDS)
            .assertError(WrongPasswordException::class.java)
        val opened = PhotoManager.sharedLinks.openSharedLink(link, "secret").single.blockingGet()
        assertEquals(album.id, opened.id)
    }
}
