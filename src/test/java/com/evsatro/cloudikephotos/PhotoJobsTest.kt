package com.evsatro.cloudikephotos

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import backend.BackendServer
import backend.TestPhotos

import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.utils.NetworkMonitor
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

    @Test
    fun fullScanReadsEveryPageThenIncrementalScanAddsNewAndTrashedItems() {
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
        val server = BackendServer().start().also { backend = it }
        val token = server.store.createSession("scan")
        val userId = server.store.userForToken(token)
        // One more than the scan's page size of 500, so the full scan follows a next link.
        val ids = (0..500).map { TestPhotos.add(server, userId, byteArrayOf(it.toByte(), 1), "p$it.jpg") }
        if (!PhotoManager.isInitialized) {
            PhotoManager.initInstance(app, PhotoManager.CompetitionMode.STANDALONE, "com.evsatro.NO_COMPETITOR_APP", false)
        }
        PhotoManager.prepareToWork(server.url("/"), token, userId, "test")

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
}
