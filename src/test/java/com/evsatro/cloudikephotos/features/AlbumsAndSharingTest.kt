/*
 * Drives album and share calls against a local BackendServer through Retrofit services whose
 * requests carry a session token, and stores fetched albums in an in-memory Room database. Each
 * test creates its own session, so the user id comes from that token. The backend and db fields
 * keep whatever a test opened so that stop() can release it after each test, whether the test
 * passed or failed.
 */
package com.evsatro.cloudikephotos.features

import android.app.Application
import androidx.room.Room
import backend.BackendServer
import backend.TestAlbums
import backend.TestPhotos
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoToAlbumEntity
import com.evsatro.cloudikephotos.core.rest.adapter.RxErrorHandlingCallAdapterFactory
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLoggerImpl
import com.evsatro.cloudikephotos.features.albums.repositories.database.AlbumsDatabaseRepositoryImpl
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumContentUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMediaWithStatus
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumMetaDto
import com.evsatro.cloudikephotos.features.albums.repositories.database.data.AlbumUpdateMode
import com.evsatro.cloudikephotos.features.albums.repositories.network.AlbumService
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumCreateBody
import com.evsatro.cloudikephotos.features.albums.repositories.network.operations.AddPhotosOnSub
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareService
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** Album operations and sharing against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlbumsAndSharingTest {
    /**
     * Set only by tests that start a server; stays null otherwise.
     */
    private var backend: BackendServer? = null
    /**
     * Set only by tests that build the in-memory database.
     */
    private var db: PhotoDatabase? = null

    @After
    fun stop() {
        // Either field may be null when the test did not create it, so the ?. calls skip it.
        db?.close()
        backend?.stop()
    }

    /**
     * Returns a client for the given interface; every request it sends carries the token, so the
     * server answers as the session's user.
     */
    private fun <T> service(server: BackendServer, token: String, type: Class<T>): T = Retrofit.Builder()
        .baseUrl(server.url("/"))
        .client(OkHttpClient.Builder().addInterceptor {
            // header() replaces any earlier value of this header instead of adding a second one.
            it.proceed(it.request().newBuilder().header(BackendServer.AUTH_HEADER, token).build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory())
        .build().create(type)

    @Test
    fun addingPhotosWaitsForTheAlbumOperationsThenTheAlbumIsStored() {
        val server = BackendServer().start().also { backend = it }
        val token = server.store.createSession("albums")
        val userId = server.store.userForToken(token)
        val service = service(server, token, AlbumService::class.java)
        val logger = TargetLoggerImpl("AlbumTest")
        val album = service.createAlbum(userId, AlbumCreateBody("Trip", "simple")).blockingGet()
        val photo = TestPhotos.add(server, userId, byteArrayOf(1, 2, 3), "a.jpg")
        // Leaves an operation of this album running on the server; the add below must not finish
        // while it runs.
        val running = TestAlbums.runningOperation(server, userId, album.id)

        // Runs AddPhotosOnSub on the io scheduler with the album's operations link and the photo's
        // item URL; test() returns an observer that can be polled from the test thread.
        val adding = Completable.create(
            AddPhotosOnSub(album.links!!.operations!!.href, listOf(server.url("/api/2/users/$userId/photos/items/$photo")), service, logger)
        ).subscribeOn(Schedulers.io()).test()
        // No terminal event within 1.5 s shows that the add is still waiting on the running
        // operation.
        assertFalse(adding.awaitTerminalEvent(1500, TimeUnit.MILLISECONDS))
        TestAlbums.finish(running)
        // Once the operation is finished, the add must complete within 5 s.
        adding.awaitDone(5, TimeUnit.SECONDS).assertComplete()

        // Reads the album again so that the stored copy reflects the state after the add.
        val fresh = service.getAlbumByLink(album.links!!.self!!.href, 1).blockingGet()
        val content = service.getAlbumPhotosByLink(fresh.links!!.items!!.href, 10).blockingGet().embedded.photos
        // allowMainThreadQueries is needed because blockingGet and the DAO calls run on the test
        // thread.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PhotoDatabase::class.java)
            .allowMainThreadQueries().build()
        // Every fetched photo is marked CONTENT, and the album is written in full, so one photo
        // should give one content link.
        val stored = AlbumsDatabaseRepositoryImpl(db!!).updateAlbum(
            AlbumMetaDto(true, fresh, content.map { AlbumMediaWithStatus(it, PhotoToAlbumEntity.Status.CONTENT) }, null),
            AlbumUpdateMode.OVERWRITE_UPDATED, AlbumContentUpdateMode.FULL, false, logger
        ).blockingGet()
        assertEquals(listOf(photo), content.map { it.id })
        assertEquals(album.id, stored.id)
        // Expects exactly one CONTENT link row for the album, matching the single photo added
        // above.
        assertEquals(1, db!!.albumContentDao().getAllAlbumLinksForAlbumByIdAndStatus(album.id, PhotoToAlbumEntity.Status.CONTENT.value).size)
    }

    @Test
    fun aSeasonalRefreshKeepsTheOtherSmartAlbums() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), PhotoDatabase::class.java)
            .allowMainThreadQueries().build()
        // Stores two smart albums that differ only in algorithm: "places" and "seasons".
        db!!.albumsDao().insertAlbums(listOf(AlbumEntity(id = "places", type = "smart", smartAlgorithm = "places"),
            AlbumEntity(id = "summer", type = "smart", smartAlgorithm = "seasons")))
        // With an empty list in OVERWRITE_ALL_SEASONAL mode, the seasonal album is dropped and the
        // "places" album is kept.
        AlbumsDatabaseRepositoryImpl(db!!).updateAlbums(emptyList(), AlbumUpdateMode.OVERWRITE_ALL_SEASONAL,
            AlbumContentUpdateMode.ONLY_COVERS, false, TargetLoggerImpl("AlbumTest")).blockingGet()
        // Ids that are no longer stored drop out through mapNotNull, so only "places" should
        // remain.
        assertEquals(listOf("places"), db!!.albumsDao().getAlbumByIds(listOf("places", "summer")).mapNotNull { it?.id })
    }

    @Test
    fun sharedWithMeCallsBindTheUserOfTheirPath() {
        val server = BackendServer().start().also { backend = it }
        val token = server.store.createSession("friend")
        val userId = server.store.userForToken(token)
        // Asks for link "404" under the token's own user id; the server has no such link.
        val error = service(server, token, ShareService::class.java)
            .getForeignSharedLinkMeta(userId, "404").test().awaitDone(5, TimeUnit.SECONDS).errors()[0]
        // The error must be an HttpException carrying the server's 404.
        assertEquals(404, (error as HttpException).code())
    }
}
