/*
 * Holds the process-wide file components and the session state they share: `initInstance` builds
 * the cache, browser, operations, uploader, downloader and offline parts, and `prepareToWork`
 * stores the server URL, credentials and TLS settings and then starts the workers. Until
 * `prepareToWork` runs, the HTTP and Retrofit builders throw, and `handleLogout` sets them back to
 * that state. Logout stops the uploader, downloader and offline worker, then wipes the Realm
 * tables, cached and offline files and TLS settings. The Realm configuration is built lazily on
 * first database access, and a fresh manager starts listening for network-state changes as soon as
 * it is constructed.
 */
package com.evsatro.cloudikefiles.core

import android.annotation.SuppressLint
import android.content.Context
import com.evsatro.cloudikefiles.core.cache.Cache
import com.evsatro.cloudikefiles.core.download.FileDownloader
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileItemModel
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.cloudikefiles.core.offline.Offline
import com.evsatro.cloudikefiles.core.operation.FileOperations
import com.evsatro.cloudikefiles.core.realm.FilesRealmMigration
import com.evsatro.cloudikefiles.core.realm.FilesRealmModule
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.evsatro.cloudikefiles.rest.CertificatePinningConfig
import com.evsatro.cloudikefiles.rest.adapter.RxErrorHandlingCallAdapterFactory
import com.evsatro.cloudikefiles.util.NetworkStateOnSubs
import com.evsatro.cloudikefiles.ws.WsEventHandler
import com.evsatro.cloudikelog.Logger
import io.reactivex.internal.operators.observable.ObservableCreate
import io.realm.annotations.RealmModule
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.IOException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import io.reactivex.Completable
import io.reactivex.subjects.BehaviorSubject
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class FileManager {
  companion object {
    @SuppressLint("StaticFieldLeak")
    @JvmStatic
    lateinit var manager: FileManager
      private set

    @SuppressLint("StaticFieldLeak")
    @JvmStatic
    lateinit var cache: Cache

    @JvmStatic
    lateinit var browser: FileTreeBrowser
      private set

    @JvmStatic
    lateinit var operations: FileOperations
      private set

    @JvmStatic
    lateinit var uploader: FileUploader
      private set

    @JvmStatic
    lateinit var downloader: FileDownloader
      private set

    @JvmStatic
    lateinit var offline: Offline

    @JvmStatic
    lateinit var wsEventHandler: WsEventHandler

    @SuppressLint("StaticFieldLeak")
    @Volatile
    lateinit var context: Context
      private set
    private const val TAG = "FileMgr"
    private const val DB_FILE = "evsatro_files.realm"
    private const val SCHEMA_VERSION = 7L

    @JvmStatic
    var isInitialized = false
      private set

    @JvmStatic
    fun initInstance(context: Context) {
      // Context must be assigned before `FileManager()` runs, because the instance initializer of
      // `networkConditionDisposable` reads it to start the network subscription.
      Companion.context = context
      cache = Cache()
      manager = FileManager()
      browser = FileTreeBrowser()
      operations = FileOperations()
      uploader = FileUploader()
      downloader = FileDownloader()
      offline = Offline()
      wsEventHandler = WsEventHandler
      // Set only after every component is assigned; `deleteOldCacheFiles` relies on it so that it
      // never touches an unassigned lateinit `cache`.
      isInitialized = true
    }

    /**
     * Evaluated once, on the first `realmInstance` access, so the probe open and the version check
     * happen once per process.
     */
    private val realmConfig: RealmConfiguration by lazy {
      // Open the file without a schema just to read the version stored on disk
      val probeBuilder = RealmConfiguration.Builder()
      probeBuilder.name(DB_FILE)
      val dynamicRealm = DynamicRealm.getInstance(probeBuilder.build())
      val oldVersion = dynamicRealm.version
      dynamicRealm.close()
      Logger.main().i(TAG, "Database old schema version $oldVersion; new version $SCHEMA_VERSION")
      val builder = RealmConfiguration.Builder()
      builder.name(DB_FILE)
      builder.schemaVersion(SCHEMA_VERSION)
      val module = FilesRealmModule()
      // FilesRealmModule is the only module in the schema; a class without @RealmModule fails here,
      // before the configuration is built.
      builder.modules(module)
      // These two flags let Realm queries and transactions run on the main thread instead of being
      // rejected there.
      builder.allowWritesOnUiThread(true)
      builder.allowQueryOnUiThread(true)
      // A database without a stored version is recreated, an existing one is migrated
      when (oldVersion <= 0L) {
        // For example, a stored version of 0 lets Realm delete and recreate the file on schema
        // mismatch, while a stored version of 5 is handed to `FilesRealmMigration` to move from 5
        // to 7.
        true -> builder.deleteRealmIfMigrationNeeded()
        false -> builder.migration(FilesRealmMigration())
      }
      builder.build()
    }

    /**
     * `BehaviorSubject` keeps the latest state, so a late subscriber to `networkCondition`
     * receives the current network state at once.
     */
    private fun onNetworkStateChanged(manager: FileManager, state: NetworkStateOnSubs.NetworkState) {
      manager.networkCondition.onNext(state)
    }

    private fun applyUserAgent(userAgent: String, chain: Interceptor.Chain): Response {
      // `header` replaces any existing User-Agent value; method and body are copied unchanged so
      // only that header differs.
      val realChain = chain as RealInterceptorChain
      val request = realChain.request()
      val builder = request.newBuilder()
      builder.header("User-Agent", userAgent)
      builder.method(request.method, request.body)
      return realChain.proceed(builder.build())
    }

    private fun logLogoutMessage() {
      Logger.main().i(TAG, "Logged out")
    }

    private fun deleteRealmObjects(realm: Realm) {
      realm.delete(FileOfflineModel::class.java)
      realm.delete(FileDownloadModel::class.java)
      realm.delete(FileUploadModel::class.java)
      realm.delete(FileItemModel::class.java)
    }

    private fun clearRealmDatabase(manager: FileManager) {
      Logger.main().d(TAG, "Clearing realm db")
      // `use` closes the Realm instance obtained from `realmInstance` afterwards; if a delete
      // throws, `executeTransaction` cancels the transaction and rethrows.
      manager.realmInstance.use { it.executeTransaction { realm -> deleteRealmObjects(realm) } }
      Logger.main().d(TAG, "Realm db cleared")
    }

    private fun clearCacheAndOfflineFiles() {
      Logger.main().d(TAG, "Deleting cache and offline files")
      cache.deleteOfflineFiles()
      cache.clearCache()
      Logger.main().d(TAG, "Cache and offline files deleted")
    }

    private fun resetTlsConfig(manager: FileManager) {
      // With these nulled, the next `prepareToWork` call without TLS arguments yields clients with
      // OkHttp's default TLS and no pinning.
      manager.certPinList = null
      manager.sslSocketFactory = null
      manager.trustManager = null
    }

    @JvmStatic
    @Throws(IOException::class)
    fun deleteOldCacheFiles() {
      when (isInitialized) {
        true -> cache.deleteOldCacheFiles()
        false -> Logger.main().e(TAG, "deleteOldCacheFiles(): FileManager is not initialised")
      }
    }
  }
  /**
   * Assigned only in `prepareToWork`; reading these lateinit fields before that throws
   * `UninitializedPropertyAccessException`.
   */
  internal lateinit var token: String
    private set
  private lateinit var userAgent: String
  private lateinit var baseUrl: String
  internal lateinit var userProfileId: String
    private set

  /**
   * The TLS fields are volatile because `prepareToWork` and logout write them, while
   * `httpClientBuilder` reads them, possibly on other threads.
   */
  @Volatile
  private var trustManager: X509TrustManager? = null

  @Volatile
  private var sslSocketFactory: SSLSocketFactory? = null

  @Volatile
  private var certPinList: List<CertificatePinningConfig>? = null
  internal lateinit var deviceId: String
    private set
  /**
   * False until `prepareToWork`, and set back to false at the very start of `handleLogout`; both
   * builders check it.
   */
  var isPreparedToWork = false
    private set

  val networkCondition = BehaviorSubject.create<NetworkStateOnSubs.NetworkState>()

  /**
   * The subscription lives as long as this manager and is disposed only in `handleLogout`, after
   * which this instance gets no further network states.
   */
  private val networkConditionDisposable =
    ObservableCreate(NetworkStateOnSubs(context)).subscribe { state -> onNetworkStateChanged(this, state) }

  /**
   * Shared base client; each `newBuilder` copy shares its connection pool and dispatcher, so
   * per-call builders stay cheap.
   */
  private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

  private fun httpClientBuilderWithUserAgent(userAgent: String): OkHttpClient.Builder {
    // Every request gets the configured User-Agent header
    return okHttpClient.newBuilder().apply { addInterceptor { chain -> applyUserAgent(userAgent, chain) } }
  }

  /**
   * A null pin list gives no pinner. For two configs, each host pattern is added with all of its
   * hashes, for example one pattern with two hashes becomes one `add` call with two pins.
   */
  private fun getCertPinBuilder(): CertificatePinner.Builder? {
    return when (isPreparedToWork) {
      true -> when (certPinList) {
        null -> null
        else -> CertificatePinner.Builder().apply {
          certPinList?.forEach {
            add(it.hostPattern, *it.certHashList.toTypedArray())
          }
        }
      }
      false -> throw IllegalStateException("PhotoManager not prepared to work")
    }
  }

  internal val realmInstance: Realm
    /**
     * Each call returns a Realm instance that the caller must close. The first call also triggers
     * `realmConfig`.
     */
    @Synchronized get() = Realm.getInstance(realmConfig)!!

  internal val httpClientBuilder: OkHttpClient.Builder get() {
    if (!isPreparedToWork) throw IllegalStateException("FileManager not prepared to work")
    // An empty user agent skips the header interceptor. A custom socket factory is applied only
    // when both the factory and the trust manager are set; either one alone is ignored.
    val builder = when (userAgent.isEmpty()) {
      true -> okHttpClient.newBuilder()
      false -> httpClientBuilderWithUserAgent(userAgent)
    }
    val certPinB = getCertPinBuilder()
    if (certPinB != null) builder.certificatePinner(certPinB.build())
    val localSslSocketFactory = sslSocketFactory
    val localTrustManager = trustManager
    if (localSslSocketFactory != null && localTrustManager != null) {
      builder.sslSocketFactory(localSslSocketFactory, localTrustManager)
    }
    return builder
  }

  internal val retrofitBuilder: Retrofit.Builder get() {
    // Each call returns a new builder with the stored base URL, the Gson converter and the Rx
    // error-handling call adapter.
    if (!isPreparedToWork) throw IllegalStateException("FileManager not prepared to work")
    return Retrofit.Builder().apply {
      baseUrl(baseUrl)
      addConverterFactory(GsonConverterFactory.create())
      addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
    }
  }

  /**
   * Disposing the subscription and clearing the flag happen at call time. The cleanup steps run
   * only after the returned `Completable` is subscribed and all three stops complete, and they run
   * in the listed order. If any stop fails, none of the cleanup steps runs.
   */
  fun handleLogout(): Completable {
    Logger.main().i(TAG, "Logging out")
    networkConditionDisposable.dispose()
    isPreparedToWork = false
    return Completable.mergeArray(uploader.stop(), downloader.stop(), offline.stop())
      .doOnComplete { clearRealmDatabase(this) }
      .doOnComplete { clearCacheAndOfflineFiles() }
      .doOnComplete { resetTlsConfig(this) }
      .doOnComplete { logLogoutMessage() }
  }

  fun prepareToWork(
    baseUrl: String,
    token: String,
    profileId: String,
    userAgent: String,
    deviceId: String,
    certPinList: List<CertificatePinningConfig>? = null,
    sslSocketFactory: SSLSocketFactory? = null,
    trustManager: X509TrustManager? = null
  ) {
    // A repeated call while already prepared changes nothing, so new credentials take effect only
    // after `handleLogout`.
    if (isPreparedToWork) return
    Logger.main().i(
      TAG,
      "Preparing to work\n baseUrl: '${baseUrl}'\n userAgent: '${userAgent}'" +
        "\n profileId: '${profileId}'\n deviceId: '${deviceId}'"
    )
    this.baseUrl = baseUrl
    this.userAgent = userAgent
    this.userProfileId = profileId
    this.token = token
    this.deviceId = deviceId
    this.certPinList = certPinList
    this.sslSocketFactory = sslSocketFactory
    this.trustManager = trustManager
    // The flag is raised before the browser root and the workers start, so any builder access made
    // during those start calls does not throw.
    isPreparedToWork = true
    Logger.main().i(TAG, "Prepared to work")
    browser.initRoot()
    uploader.start()
    downloader.start()
    offline.start()
  }
}
