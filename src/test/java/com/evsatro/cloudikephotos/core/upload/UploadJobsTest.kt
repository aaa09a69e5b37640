/*
 * Holds two Robolectric tests. The first makes BackendServer keep a 100000-byte partial proxy
 * upload under id "u1" and builds matching rows in an in-memory PhotoDatabase. UploaderProxy then
 * finishes the INTERRUPTED item, and the test checks that the photo ends DONE with the same upload
 * id. The second drives BatteryAnalyzer and ConnectivityAnalyzer with sticky battery broadcasts
 * and network callbacks, and reads the Reason lists they publish, also after a stop and start.
 */
package com.evsatro.cloudikephotos.core.upload

import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import androidx.room.Room
import backend.BackendServer
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.UploadEntity
import com.evsatro.cloudikephotos.core.rest.adapter.RxErrorHandlingCallAdapterFactory
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.core.upload.controller.analyzers.ConnectivityAnalyzer
import com.evsatro.cloudikephotos.core.upload.controller.analyzers.battery.BatteryAnalyzer
import com.evsatro.cloudikephotos.core.upload.data.UploadConfiguration
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus.Reason
import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepositoryImpl
import com.evsatro.cloudikephotos.core.upload.repository.network.UploadService
import com.evsatro.cloudikephotos.core.upload.repository.network.uploaders.UploaderProxy
import com.evsatro.cloudikephotos.core.upload.repository.network.utils.GeoHelper
import com.evsatro.cloudikephotos.core.utils.CryptoUtil
import com.evsatro.cloudikephotos.core.utils.NetworkMonitor
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLoggerImpl
import io.reactivex.subjects.BehaviorSubject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64

/** Photo upload against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UploadJobsTest {
    /**
     * Nullable and set only by the test that opens it, so stop() closes what exists and skips the
     * rest.
     */
    private var backend: BackendServer? = null
    private var db: PhotoDatabase? = null

    @After
    fun stop() {
        db?.close()
        backend?.stop()
    }

    /**
     * Returns the builder, not a Retrofit, so UploaderProxy can finish it. Every request carries
     * the session token in BackendServer's auth header.
     */
    private fun retrofit(server: BackendServer, token: String): Retrofit.Builder = Retrofit.Builder()
        .baseUrl(server.url("/"))
        .client(OkHttpClient.Builder().addInterceptor {
            it.proceed(it.request().newBuilder().header(BackendServer.AUTH_HEADER, token).build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory())

    @Test
    fun interruptedProxyUploadResumesAtTheServersOffset() {
        val server = BackendServer().start().also { backend = it }
        // The session token also resolves the user id that the summary request needs.
        val token = server.store.createSession("uploader")
        val userId = server.store.userForToken(token)
        val context = RuntimeEnvironment.getApplication()
        // The content is deterministic, so the SHA-1 below matches the server's check of the
        // reassembled file.
        val data = ByteArray(300_000) { (it * 31 + it / 7).toByte() }
        val file = File(context.filesDir, "IMG_1.jpg").apply { writeBytes(data) }
        val checksum = CryptoUtil.digestToChecksum(MessageDigest.getInstance("SHA-1").digest(data))
        // The upload link from the photos summary holds an "{upload_id}" placeholder, which the
        // request below fills with u1. UploaderProxy gets the same template.
        val template = retrofit(server, token).build().create(UploadService::class.java)
            .getPhotosSummary(userId).blockingGet().links!!.uploadItem!!.href
        // An earlier run sent the first 100000 bytes under upload id "u1" and was cut off there.
        val params = """{"file_name":"IMG_1.jpg","size":${data.size},"checksum":"$checksum"}"""
        // Upload-Params carries the JSON above as URL-safe Base64 after a "b64:" prefix. A 204
        // means the server kept the partial body, leaving its offset for u1 at 100000.
        OkHttpClient().newCall(
            Request.Builder().url(template.replace("{upload_id}", "u1"))
                .header("Upload-Params", "b64:" + Base64.getUrlEncoder().encodeToString(params.toByteArray()))
                .put(data.copyOf(100_000).toRequestBody()).build()
        ).execute().use { assertEquals(204, it.code) }

        // Main-thread queries are allowed because the test calls the DAOs directly on its own
        // thread.
        db = Room.inMemoryDatabaseBuilder(context, PhotoDatabase::class.java).allowMainThreadQueries().build()
        val dao = db!!.uploadDao()
        val attr = PhotoAttrEntity(0, mediaType = "PHOTO", mimeType = "image/jpeg", size = data.size.toLong(), checksum = checksum)
        // Each insert's returned id is written back into autoId so the next row can point at it.
        // The order is attr, then local file and photo, then the upload row carrying "u1".
        attr.autoId = dao.insertPhotoAttr(attr)
        val localFile = LocalFileEntity(0, attr.autoId, localId = 7, path = file.path, takenAt = 1000, modifiedAt = 1000)
        localFile.autoId = db!!.timelineDao().insertLocalFile(localFile)
        val photo = PhotoMasterEntity(0, attr.autoId, createdOrigAt = 1000, isMyOwn = true)
        photo.autoId = dao.insertPhoto(photo)
        val upload = UploadEntity(0, photoId = photo.autoId, proxyUploadId = "u1")
        upload.autoId = dao.insertUpload(upload)
        // Reading the media URI built from localId 7 yields the same 300000 bytes as the file on
        // disk.
        shadowOf(context.contentResolver).registerInputStreamSupplier(
            ContentUris.withAppendedId(LocalMediaTypeContainer.PHOTO.mediaUri, 7)
        ) { data.inputStream() }

        // blockingAwait waits for completion and rethrows any upload error, which fails the test.
        UploaderProxy(
            context = context,
            proxyUrlTemplate = template,
            fileNameFormat = SimpleDateFormat("yyyy.MM.dd HH.mm.ss"),
            httpClientBuilder = OkHttpClient.Builder(),
            retrofitBuilder = retrofit(server, token),
            geoHelper = GeoHelper(context),
            databaseRepository = UploadDatabaseRepositoryImpl(db!!),
            logger = TargetLoggerImpl("UploadTest"),
        ).upload(UploaderItem(photo, attr, upload, localFile, PhotoMasterEntity.UploadStatus.INTERRUPTED)).blockingAwait()

        // The server only accepts the rest from its own offset and checks the whole file's checksum.
        val stored = dao.getPhotoById(photo.autoId)!!
        // Both values are read back from the database, so they show what was written through
        // UploadDatabaseRepositoryImpl.
        assertNotNull(stored.backendId)
        assertEquals(PhotoMasterEntity.UploadStatus.DONE.name, stored.uploadStatus)
        // A fresh upload would have taken a new upload id.
        assertEquals("u1", dao.getUploadByPhotoId(photo.autoId)!!.proxyUploadId)
    }

    @Test
    fun batteryNetworkAndRoamingAnalyzersGiveTheReasonsThatHoldUploadsBack() {
        val context = RuntimeEnvironment.getApplication()
        val logger = TargetLoggerImpl("AnalyzerTest")
        // Cellular uploads are allowed and the battery floor is 0.2. A level of 15 on a scale of
        // 100 gives 0.15, which is below it.
        val config = BehaviorSubject.createDefault(
            UploadConfiguration.default_().copy(is3gUploadEnabled = true, minBatteryLevel = 0.2f)
        )
        // After the sticky broadcast the main looper runs, so registered receivers handle it
        // before the next assertion.
        fun battery(level: Int, status: Int) = context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
        ).also { ShadowLooper.idleMainLooper() }
        // This is sent before start(); the analyzer still sees it because sticky broadcasts are
        // delivered on registration.
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING)
        val batteryAnalyzer = BatteryAnalyzer(context, config, logger).apply { start() }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(Reason.LOW_BATTERY), batteryAnalyzer.analyzedResultSubject.value)
        battery(15, BatteryManager.BATTERY_STATUS_CHARGING)
        // At the same 0.15 level while charging the reason disappears, so charging outweighs the
        // floor.
        assertEquals(listOf<Reason>(), batteryAnalyzer.analyzedResultSubject.value)

        // The monitor registers its callback once per process; this test needs it on this context,
        // and later tests need it on theirs.
        fun resetNetworkMonitor() = NetworkMonitor::class.java.getDeclaredField("isInitialized")
            .apply { isAccessible = true }.setBoolean(null, false)
        resetNetworkMonitor()
        val network = ConnectivityAnalyzer(context, config, logger).apply { start() }
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // single() fails unless exactly one network callback is registered.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        // The network is cellular with validated internet. Roaming and metered come from removing
        // the NOT_ flags.
        val cellular = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            shadowOf(it).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        val net = ShadowNetwork.newInstance(1)
        callback.onCapabilitiesChanged(net, cellular)
        // 3G is allowed here, so roaming alone holds uploads back.
        assertEquals(listOf(Reason.CONNECTION_ROAMING), network.analyzedResultSubject.value)
        config.onNext(config.value!!.copy(is3gUploadEnabled = false))
        // No network event happens here: the config change alone re-evaluates. With 3G off, the
        // cellular network yields NO_CONNECTION_WIFI instead of roaming.
        assertEquals(listOf(Reason.NO_CONNECTION_WIFI), network.analyzedResultSubject.value)
        callback.onLost(net)
        // Losing the network gives NO_CONNECTION instead.
        assertEquals(listOf(Reason.NO_CONNECTION), network.analyzedResultSubject.value)
        // Sign-out stops the analyzers and the next sign-in starts them again: they follow the device again.
        network.stop(); network.start()
        batteryAnalyzer.stop(); batteryAnalyzer.start()
        // The callback taken before the restart still reaches the restarted analyzer. 3G is still
        // off, so the result is NO_CONNECTION_WIFI.
        callback.onCapabilitiesChanged(net, cellular)
        assertEquals(listOf(Reason.NO_CONNECTION_WIFI), network.analyzedResultSubject.value)
        // The restarted battery analyzer reacts to a new discharging broadcast at 0.15 as before.
        battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertEquals(listOf(Reason.LOW_BATTERY), batteryAnalyzer.analyzedResultSubject.value)
        // Both analyzers are stopped before the flag reset, so neither outlives this test.
        network.stop()
        batteryAnalyzer.stop()
        resetNetworkMonitor()
    }
}
