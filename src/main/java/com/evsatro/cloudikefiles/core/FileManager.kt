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
import io.realm.h_2
import io.realm.internal.OsObjectStore
import io.realm.t_2
import io.realm.w_2
import java.io.IOException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import wf.u_2
import wf.y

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
      // Must be assigned before FileManager() runs, because constructing it reads context to
      // subscribe to network state; otherwise the lateinit read throws.
      Companion.context = context
      cache = Cache()
      manager = FileManager()
      browser = FileTreeBrowser()
      operations = FileOperations()
      uploader = FileUploader()
      downloader = FileDownloader()
      offline = Offline()
      wsEventHandler = WsEventHandler
      isInitialized = true
    }

    /**
     * Built on first use, which opens the database file twice: once to read the stored version,
     * then with the real schema.
     */
    private val realmConfig: w_2 by lazy {
      // Open the file without a schema just to read the version stored on disk
      val probeBuilder = w_2.a_2()
      probeBuilder.b = DB_FILE
      val dynamicRealm = h_2.y(probeBuilder.a())
      val oldVersion = OsObjectStore.c(dynamicRealm.u)
      dynamicRealm.close()
      Logger.main().i(TAG, "Database old schema version $oldVersion; new version $SCHEMA_VERSION")
      val builder = w_2.a_2()
      builder.b = DB_FILE
      builder.c = SCHEMA_VERSION
      val module = FilesRealmModule()
      val modules = builder.g
      // Emptied so FilesRealmModule is the only module in the schema.
      modules.clear()
      // Fails before the module is added, so a missing annotation stops the configuration from
      // being built at all.
      if (!FilesRealmModule::class.java.isAnnotationPresent(RealmModule::class.java)) {
        throw IllegalArgumentException(
          FilesRealmModule::class.java.canonicalName +
            " is not a RealmModule. Add @RealmModule to the class definition."
        )
      }
      modules.add(module)
      builder.m = true
      builder.l = true
      // A database without a stored version is recreated, an existing one is migrated
      when (oldVersion <= 0L) {
        true -> builder.e = true
        false -> builder.d = FilesRealmMigration()
      }
      builder.a()
    }

    private fun onNetworkStateChanged(manager: FileManager, state: NetworkStateOnSubs.NetworkState) {
      manager.networkCondition.onNext(state)
    }

    private fun applyUserAgent(userAgent: String, chain: wf.r_2.a_2): y {
      val realChain = chain as ag.f_2
      val request = realChain.e
      val builder = wf.w_2.a_2(request)
      builder.c.d("User-Agent", userAgent)
      builder.b(request.b, request.d_3)
      return realChain.a(builder.a())
    }

    private fun logLogoutMessage() {
      Logger.main().i(TAG, "Logged out")
    }

    private fun deleteRealmObjects(realm: t_2) {
      // Each of the four model types is deleted inside the one transaction passed in by
      // clearRealmDatabase.
      realm.M(FileOfflineModel::class.java)
      realm.M(FileDownloadModel::class.java)
      realm.M(FileUploadModel::class.java)
      realm.M(FileItemModel::class.java)
    }

    private fun clearRealmDatabase(manager: FileManager) {
      Logger.main().d(TAG, "Clearing realm db")
      manager.getRealmInstance().use { it.R { realm -> deleteRealmObjects(realm) } }
      Logger.main().d(TAG, "Realm db cleared")
    }

    private fun clearCacheAndOfflineFiles() {
      Logger.main().d(TAG, "Deleting cache and offline files")
      cache.deleteOfflineFiles()
      cache.clearCache()
      Logger.main().d(TAG, "Cache and offline files deleted")
    }

    private fun resetTlsConfig(manager: FileManager) {
      // Cleared so no pinning or TLS setup carries over into the next session.
      manager.certPinList = null
      manager.sslSocketFactory = null
      manager.trustManager = null
    }

    @JvmStatic
    @Throws(IOException::class)
    fun deleteOldCacheFiles() {
      // Called before initInstance, this logs an error instead of throwing on the unset cache.
      when (isInitialized) {
        true -> cache.deleteOldCacheFiles()
        false -> Logger.main().e(TAG, "deleteOldCacheFiles(): FileManager is not initialised")
      }
    }
  }
  internal lateinit var token: String
    private set
  private lateinit var userAgent: String
  private lateinit var baseUrl: String
  internal lateinit var userProfileId: String
    private set

  @Volatile
  private var trustManager: X509TrustManager? = null

  @Volatile
  private var sslSocketFactory: SSLSocketFactory? = null

  @Volatile
  private var certPinList: List<CertificatePinningConfig>? = null
  internal lateinit var deviceId: String
    private set
  var isPreparedToWork = false
    private set

  val networkCondition = qe.a_2<NetworkStateOnSubs.NetworkState>()

  private val networkConditionDisposable =
    ObservableCreate(NetworkStateOnSubs(context)).m { state -> onNetworkStateChanged(this, state) }

  private val okHttpClient: u_2 by lazy { u_2() }

  private fun httpClientBuilderWithUserAgent(userAgent: String): u_2.b_2 {
    // Every request gets the configured User-Agent header
    return u_2.b_2(okHttpClient).apply { a { chain -> applyUserAgent(userAgent, chain) } }
  }

  private fun getCertPinBuilder(): wf.f_2.a_2? {
    return when (isPreparedToWork) {
      // A null list means no pinning, while an empty list still installs a pin builder with no
      // entries.
      true -> when (certPinList) {
        null -> null
        else -> wf.f_2.a_2().apply {
          certPinList?.forEach {
            a(it.hostPattern, *it.certHashList.toTypedArray())
          }
        }
      }
      false -> throw IllegalStateException("PhotoManager not prepared to work")
    }
  }

  /**
   * Synchronized so concurrent callers on this manager take turns resolving the configuration and
   * opening an instance.
   */
  @Synchronized
  internal fun getRealmInstance(): t_2 {
    return t_2.W(realmConfig)!!
  }

  internal fun getHttpClientBuilder(): u_2.b_2 {
    if (!isPreparedToWork) throw IllegalStateException("FileManager not prepared to work")
    // An empty user agent adds no interceptor, so requests keep whatever User-Agent the base
    // client sends.
    val builder = when (userAgent.isEmpty()) {
      true -> u_2.b_2(okHttpClient)
      false -> httpClientBuilderWithUserAgent(userAgent)
    }
    val certPinB = getCertPinBuilder()
    if (certPinB != null) builder.n = certPinB.b()
    val localSslSocketFactory = sslSocketFactory
    val localTrustManager = trustManager
    // The custom TLS setup is applied only when both values are present; either one alone is
    // ignored.
    if (localSslSocketFactory != null && localTrustManager != null) {
      builder.k = localSslSocketFactory
      builder.l = dg.f_2.a.c(localTrustManager)
    }
    return builder
  }

  internal fun getRetrofitBuilder(): qg.u_2.b_2 {
    if (!isPreparedToWork) throw IllegalStateException("FileManager not prepared to work")
    return qg.u_2.b_2().apply {
      c(baseUrl)
      b(sg.a_2.c())
      a(RxErrorHandlingCallAdapterFactory.create())
    }
  }

  fun handleLogout(): sd.a_2 {
    Logger.main().i(TAG, "Logging out")
    // The subscription is created once, at construction, and is not recreated by prepareToWork.
    networkConditionDisposable.dispose()
    // Cleared before stopping so the HTTP and Retrofit builders throw from here on, and so
    // prepareToWork can run again for the next session.
    isPreparedToWork = false
    // Cleanup runs only after the uploader, downloader and offline stops have all finished, so the
    // database and files are cleared once nothing is still running against them.
    return sd.a_2.j(uploader.stop(), downloader.stop(), offline.stop())
      .g { clearRealmDatabase(this) }
      .g { clearCacheAndOfflineFiles() }
      .g { resetTlsConfig(this) }
      .g { logLogoutMessage() }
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
    // A second call is ignored, even with other values, until handleLogout resets the flag.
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
    // Set before the components start, so builders requested during startup pass the
    // isPreparedToWork check.
    isPreparedToWork = true
    Logger.main().i(TAG, "Prepared to work")
    browser.initRoot()
    uploader.start()
    downloader.start()
    offline.start()
  }
}
