/*
 * Drives FileManager's listing, multi-delete, upload, download and offline jobs against a fresh
 * BackendServer for each test, reached through a local Proxy that can cut one download short.
 * setUp starts the server and proxy, opens a session and starts FileManager on the proxy's URL. It
 * also opens the Realm file where the tests look up the records the library writes. Because
 * results arrive asynchronously, tests poll with await, which idles the main looper between
 * checks. tearDown closes the Realm, logs out and stops both HTTP servers.
 */
package com.evsatro.cloudikefiles

import android.app.Application
import android.os.Looper
import backend.BackendServer
import backend.TestFiles
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileItemModel
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.cloudikefiles.core.realm.FilesRealmModule
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.evsatro.cloudikelog.Logger
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

/** The file jobs through FileManager against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileJobsTest {
    private lateinit var server: BackendServer
    private lateinit var proxy: Proxy
    private lateinit var token: String
    private lateinit var realm: Realm

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        Logger.init(context, null)
        server = BackendServer().start()
        proxy = Proxy(server.baseUrl)
        // A token for a new user; the offline test reads that user back with userForToken.
        token = server.store.createSession("files@example.com")
        FileManager.initInstance(context)
        // FileManager gets the proxy's address, so every request it makes, including ones to links
        // found in server responses, passes through the Proxy.
        FileManager.manager.prepareToWork(proxy.base + "/", token, "profile", "test", "device-1")
        // Opens evsatro_files.realm with schema version 7 and the files module; the tests read
        // FileItemModel, FileUploadModel and FileOfflineModel records from it.
        realm = Realm.getInstance(
            RealmConfiguration.Builder().name("evsatro_files.realm").schemaVersion(7)
                .modules(FilesRealmModule()).build()
        )
    }

    @After
    fun tearDown() {
        realm.close()
        // Waits up to 30 s. On timeout, blockingAwait returns false without throwing, and the
        // result is not checked.
        FileManager.manager.handleLogout().blockingAwait(30, TimeUnit.SECONDS)
        server.stop()
        proxy.http.stop(0)
    }

    /**
     * Passes requests on to the backend, with its links rewritten to point here. When armed, the
     * next file content it passes is cut off halfway, as a dropped connection would.
     */
    private class Proxy(private val target: String) {
        /**
         * Port 0 lets the system pick a free port, and base is built from the port it actually
         * got.
         */
        val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${http.address.port}"
        /**
         * The Range header of each /files-data/ request in arrival order, or null when the request
         * had none.
         */
        val dataRanges = mutableListOf<String?>()
        /**
         * Volatile because the test thread sets it and the server's handler thread reads and
         * clears it.
         */
        @Volatile var cutNextData = false

        init {
            http.createContext("/") { ex ->
                ex.use {
                    // Forwards the same method, path and query to the backend.
                    val conn = URL(target + ex.requestURI).openConnection() as HttpURLConnection
                    conn.requestMethod = ex.requestMethod
                    // Host is skipped so the connection sets the backend's own; repeated header
                    // values are joined with commas.
                    ex.requestHeaders.forEach { (k, v) -> if (k != "Host") conn.setRequestProperty(k, v.joinToString(",")) }
                    val input = ex.requestBody.readBytes()
                    // A body is written only when one came in. Turning on doOutput for a GET would
                    // make HttpURLConnection send a POST.
                    if (input.isNotEmpty()) {
                        conn.doOutput = true
                        conn.outputStream.use { it.write(input) }
                    }
                    val code = conn.responseCode
                    // Below 400 the body comes from inputStream, otherwise from errorStream; a
                    // missing stream gives an empty body.
                    var body = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                    listOf("Content-Type", "Content-Range").forEach { h -> conn.getHeaderField(h)?.let { ex.responseHeaders.set(h, it) } }
                    val isData = ex.requestURI.path.startsWith("/files-data/")
                    if (isData) dataRanges += ex.requestHeaders.getFirst("Range")
                    else body = String(body).replace(target, base).toByteArray()
                    // -1 tells HttpServer there is no body; otherwise the full length is declared
                    // up front.
                    ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
                    // Once armed, the flag is cleared first, so the retry is served in full. Only
                    // the first half is sent (500,000 bytes of a 1,000,000-byte file) before the
                    // exchange is broken off, so the client gets fewer bytes than the declared
                    // length.
                    if (isData && cutNextData) {
                        cutNextData = false
                        ex.responseBody.write(body, 0, body.size / 2)
                        ex.responseBody.flush()
                        throw java.io.IOException("connection dropped")
                    }
                    ex.responseBody.write(body)
                }
            }
            http.start()
        }
    }

    /** Runs the main looper until the value is there. */
    private fun <T : Any> await(value: () -> T?): T {
        // Polls for 30 s: each round idles the main looper so posted work runs, returns the first
        // non-null value, and otherwise sleeps 50 ms.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun nodes(dir: String): List<String> {
        // Refreshes first so this thread's Realm sees records written by the library on other
        // threads.
        realm.refresh()
        return realm.where(FileItemModel::class.java).equalTo("parentPath", dir).findAll().map { it.path }
    }

    /**
     * Each round reloads the folder from the server and returns its stored paths only once done
     * accepts them.
     */
    private fun reloadUntil(dir: String, done: (List<String>) -> Boolean): List<String> = await {
        FileManager.browser.reloadDirectoryContent(dir).blockingAwait()
        nodes(dir).takeIf(done)
    }

    @Test
    fun listingFillsTheStoreAndSorts() {
        val ops = FileManager.operations
        ops.createDirectory("/list", 1000L).blockingGet()
        // Created out of order, so the sorted listing below shows that sorting happened.
        listOf("b", "c", "a").forEach { ops.createDirectory("/list/$it", 1000L).blockingGet() }

        // test() subscribes a recorder of every listing the observable emits.
        val listing = FileManager.browser
            .getDirectoryContentObservable("/list", FileTreeBrowser.Sort.NAME_ASC_DIR_FIRST).test()
        // Each creation reloads the folder in the background; a reload started after them all lists
        // all three.
        assertEquals(setOf("/list/a", "/list/b", "/list/c"), reloadUntil("/list") { it.size == 3 }.toSet())
        // Waits for an emitted listing with all three items; NAME_ASC_DIR_FIRST orders them a, b,
        // c.
        val names = await { listing.values().lastOrNull()?.map(FileItem::name)?.takeIf { it.size == 3 } }
        assertEquals(listOf("a", "b", "c"), names)
        listing.dispose()
    }

    @Test
    fun multiDeletePollsItsTaskToTheEnd() {
        val ops = FileManager.operations
        ops.createDirectory("/multi", 1000L).blockingGet()
        val items = listOf("x", "y").map { ops.createDirectory("/multi/$it", 1000L).blockingGet() }
        // Both children must be stored before they are deleted.
        reloadUntil("/multi") { it.size == 2 }

        // The server answers with a task; the operation ends when the task reports done.
        ops.multiDelete(items).blockingAwait()

        assertEquals(emptyList<String>(), reloadUntil("/multi") { it.isEmpty() })
        // The server store keeps exactly one task record, the one this multi-delete created.
        assertEquals(1, server.store.list("fs_tasks").size)
    }

    @Test
    fun uploadSendsItsPartsAndConfirms() {
        // Larger than one part, so it goes up in two parts.
        val bytes = ByteArray(5 * 1024 * 1024 + 1000) { (it % 251).toByte() }
        // 5 × 1024 × 1024 + 1000 = 5,243,880 bytes of a repeating pattern, written to the cache
        // directory.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "big.bin").apply { writeBytes(bytes) }

        FileManager.uploader.enqueueFile(file.path, "/", FileUploader.OverwriteMode.NOT_OVERWRITE)

        // Waits until the upload record for "/big.bin" reaches DONE; an earlier status keeps the
        // poll going.
        val done = await {
            realm.refresh()
            realm.where(FileUploadModel::class.java).equalTo("destPath", "/big.bin").findFirst()
                ?.takeIf { it.status == FileUploadModel.Status.DONE.name }
        }
        assertEquals(1f, done.progress)
        assertNull(done.errorCode)
        val node = realm.where(FileItemModel::class.java).equalTo("path", "/big.bin").findFirst()!!
        assertEquals(bytes.size.toLong(), node.size)
        // What the server joined from the parts is the file.
        assertTrue(server.store.list("fs_uploads").isEmpty())
        // Asks the server directly, not through the proxy, for a download link, then compares the
        // bytes it serves with the original.
        val get = fetch(server.url("/api/2/files/get/big.bin"))
        val link = JsonParser.parseString(String(get)).asJsonObject["url"].asString
        assertArrayEquals(bytes, fetch(link))
    }

    @Test
    fun downloadResumesWithARangeAndLandsInTheCache() {
        val bytes = ByteArray(1_000_000) { (it % 241).toByte() }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "data.bin").apply { writeBytes(bytes) }
        // The file is uploaded first and the test waits for DONE, so that there is something on
        // the server to download.
        FileManager.uploader.enqueueFile(file.path, "/", FileUploader.OverwriteMode.NOT_OVERWRITE)
        await {
            realm.refresh()
            realm.where(FileUploadModel::class.java).equalTo("destPath", "/data.bin")
                .equalTo("status", FileUploadModel.Status.DONE.name).findFirst()
        }

        // Robolectric reports no free space unless told.
        ShadowStatFs.registerStats(FileManager.cache.getAndCreateCacheDirPath(false), 100_000, 100_000, 100_000)
        // Arms the proxy so the next file-content response it passes is cut at half its length.
        proxy.cutNextData = true
        val cached = FileManager.downloader
            .getCachedQueueObservable(listOf(FileItem(path = "/data.bin", name = "data.bin", size = bytes.size.toLong())))
            .test()
        // The first emission must hold exactly one cached item; single throws otherwise.
        val item = await { cached.values().firstOrNull()?.single() }

        // The first request asks from the start; after the cut the rest is asked for by range.
        assertEquals("bytes=0-", proxy.dataRanges[0])
        // Turns a header such as "bytes=500000-" into 500000; it must fall strictly inside the
        // file for the download to count as resumed.
        val resumedAt = proxy.dataRanges[1]!!.removePrefix("bytes=").removeSuffix("-").toLong()
        assertTrue(resumedAt in 1 until bytes.size)
        // The cache file must hold the whole original, so the two pieces were joined in the right
        // place.
        assertArrayEquals(bytes, File(item.cachePath!!).readBytes())
    }

    @Test
    fun offlineFileFollowsARemoteChange() {
        val owner = server.store.userForToken(token)
        // Writes the content straight into the server store for this user, without going through
        // FileManager.
        TestFiles.write(server, owner, "/notes.txt", "first".toByteArray())
        reloadUntil("/") { "/notes.txt" in it }
        val listing = FileManager.browser.getDirectoryContentObservable("/", FileTreeBrowser.Sort.NO_SORTING).test()
        // Marks for offline use the FileItem that the listing emitted for "/notes.txt".
        FileManager.offline.addFile(await { listing.values().lastOrNull()?.firstOrNull { it.path == "/notes.txt" } })
        // Returns the text of the local copy once its record is AVAILABLE and the file exists;
        // otherwise returns null, so await keeps polling.
        fun localCopy(): String? {
            realm.refresh()
            return realm.where(FileOfflineModel::class.java).equalTo("remotePath", "/notes.txt")
                .equalTo("status", FileOfflineModel.Status.AVAILABLE.name).findFirst()
                ?.let { File(it.localPath).takeIf(File::exists)?.readText() }
        }
        assertEquals("first", await { localCopy() })

        // Changed on another device: the server tells of it over the web socket, as WebSocketManager passes on.
        TestFiles.write(server, owner, "/notes.txt", "second".toByteArray())
        // The event names the group, the change type and the path that changed.
        FileManager.wsEventHandler.onEvent(JSONObject().put("group", "fs").put("type", "file_new_content").put("path", "/notes.txt"))
        // takeIf keeps polling while the stale "first" is still on disk.
        assertEquals("second", await { localCopy()?.takeIf { it == "second" } })
        listing.dispose()
    }

    /**
     * Reads a URL directly with the session token in the auth header; an error status makes
     * inputStream throw.
     */
    private fun fetch(url: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.setRequestProperty(BackendServer.AUTH_HEADER, token)
        return connection.inputStream.use { it.readBytes() }
    }
}
