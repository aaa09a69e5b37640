/*
 * Process-wide singleton that holds the contacts module's setup and session settings and builds
 * its network clients from them. Use has two stages: initInstance stores the Android context and
 * mode flags and creates the processors, blacklist and competition analyzer once, then
 * prepareToWork stores the server URL, token, ids and optional TLS settings and marks the manager
 * ready. The builder properties read those settings on each access and throw until the manager is
 * prepared, and evsatroService caches the Retrofit service built from them. handleLogout returns a
 * Completable that, once subscribed, clears stored preferences and settings and drops the cached
 * service, so the next prepareToWork starts fresh.
 */
package com.evsatro.cloudikecontacts.core

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkManager
import com.evsatro.cloudikecontacts.core.backup.BackupProcessor
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor
import com.evsatro.cloudikecontacts.core.competition.CompetitionAnalyzer
import com.evsatro.cloudikecontacts.core.competition.CompetitionStatus
import com.evsatro.cloudikecontacts.core.competition.IntegrationCompetitionAnalyzer
import com.evsatro.cloudikecontacts.core.competition.StandaloneCompetitionAnalyzer
import com.evsatro.cloudikecontacts.core.prefs.Prefs
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor
import com.evsatro.cloudikecontacts.di.component.ContactComponent
import com.evsatro.cloudikecontacts.rest.CertificatePinningConfig
import com.evsatro.cloudikecontacts.rest.EvsatroService
import com.evsatro.cloudikecontacts.rest.adapter.RxErrorHandlingCallAdapterFactory
import com.evsatro.cloudikecontacts.rest.interceptors.CheckRoamingInterceptor
import com.evsatro.cloudikecontacts.rest.interceptors.GzipRequestInterceptor
import com.evsatro.cloudikelog.Logger
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Keeps an Android Context in a singleton field; lint reports that as a static field leak, and
 * this annotation silences the report.
 */
@SuppressLint("StaticFieldLeak")
object ContactManager {
    private const val TAG = "CnMgr"

    /**
     * Set only by initInstance after every component there is created, so it stays false if any of
     * those constructors throws.
     */
    @JvmStatic
    var isInitialized: Boolean = false
        private set

    /**
     * Volatile so threads that read the context after initInstance see the assigned reference.
     */
    @Volatile
    lateinit var context: Context
        private set

    @JvmStatic
    internal lateinit var prefs: Prefs

    @JvmStatic
    lateinit var backupProcessor: BackupProcessor
        private set

    @JvmStatic
    lateinit var plannedBackupProcessor: PlannedBackupProcessor
        private set

    @JvmStatic
    lateinit var restoreProcessor: RestoreProcessor
        private set

    @JvmStatic
    lateinit var recoverProcessor: RecoverProcessor
        private set

    @JvmStatic
    lateinit var blackList: com.evsatro.cloudikecontacts.core.blacklist.BlackList
        private set

    private lateinit var contactComponent: ContactComponent

    internal lateinit var competitionMode: CompetitionMode
        private set

    internal lateinit var competitorPackageName: String
        private set

    internal lateinit var competitionAnalyzer: CompetitionAnalyzer

    /**
     * Forwards the analyzer's subject; reading it before initInstance throws
     * UninitializedPropertyAccessException because competitionAnalyzer is lateinit.
     */
    val competitionObservable: Observable<CompetitionStatus>
        get() = competitionAnalyzer.competitionSubj

    /**
     * These defaults hold until initInstance overwrites them: backup scheduling off, network use
     * in roaming on.
     */
    internal var canScheduleBackup: Boolean = false
        private set

    internal var allowNetworkUsageInRoaming: Boolean = true
        private set

    /**
     * Volatile because handleLogout clears it on an io thread while other threads check it through
     * the builder getters.
     */
    @Volatile
    var isPreparedToWork: Boolean = false
        private set

    /**
     * The session strings are lateinit until prepareToWork; handleLogout sets them to empty
     * strings rather than leaving them unset, and after logout the builder getters still throw
     * through the isPreparedToWork check.
     */
    internal lateinit var baseUrl: String
    private lateinit var userAgent: String

    internal lateinit var userProfileId: String

    internal lateinit var token: String
        private set

    internal lateinit var deviceId: String
        private set

    /**
     * The three TLS settings are optional; null leaves the OkHttp default for that part in place.
     */
    @Volatile
    private var certPinList: List<CertificatePinningConfig>? = null

    @Volatile
    private var sslSocketFactory: SSLSocketFactory? = null

    @Volatile
    private var trustManager: X509TrustManager? = null

    @Volatile
    private var cachedEvsatroService: EvsatroService? = null

    /**
     * Built on first access and kept until handleLogout; the next prepareToWork settings rebuild it.
     * Throws IllegalStateException if first read before prepareToWork.
     */
    internal val evsatroService: EvsatroService
        get() = cachedEvsatroService ?: synchronized(this) { cachedEvsatroService ?: buildEvsatroService().also { cachedEvsatroService = it } }

    /**
     * Starts from httpClientBuilder, which already carries the User-Agent and roaming
     * interceptors, then appends header-level logging and the gzip interceptor; OkHttp runs
     * application interceptors in the order they were added. Connect and read timeouts are 20
     * seconds each.
     */
    private fun buildEvsatroService(): EvsatroService {
        return httpClientBuilder.apply {
            addInterceptor(HttpLoggingInterceptor { logMessage ->
                Logger.main().v(TAG, logMessage)
            }.apply {
                level = HttpLoggingInterceptor.Level.HEADERS
            })
            addInterceptor(GzipRequestInterceptor())
            connectTimeout(20, TimeUnit.SECONDS)
            readTimeout(20, TimeUnit.SECONDS)
        }
            .run { build() }
            .let { client -> retrofitBuilder.apply { client(client) } }
            .run { build() }
            .create(
                EvsatroService::class.java
            )
    }

    /**
     * Lazy, so the first access fixes the instance for the process, and it needs the context set
     * by initInstance. If WorkManager is not initialized yet, getInstance throws
     * IllegalStateException, so the manager initializes it here and asks again.
     */
    internal val workManager: WorkManager by lazy {
        try {
            WorkManager.getInstance(context)
        } catch (e: IllegalStateException) {
            Logger.main().i(TAG, "initializing work-manager ${e.message}")
            initializeWorkManager()
            WorkManager.getInstance(context)
        }
    }

    enum class CompetitionMode {
        STANDALONE,
        INTEGRATION
    }

    /**
     * Runs once per process: later calls log a warning and return without applying their
     * arguments, even if those arguments differ.
     */
    @JvmStatic
    fun initInstance(
        context: Context,
        competitionMode: CompetitionMode,
        competitorPackageName: String,
        canScheduleBackup: Boolean,
        allowNetworkUsageInRoaming: Boolean,
    ) {
        if (isInitialized) {
            Logger.main().w(TAG, "ContactManager already initialized, skipping second initialization.")
            return
        }
        this.context = context
        this.competitionMode = competitionMode
        this.competitorPackageName = competitorPackageName
        this.canScheduleBackup = canScheduleBackup
        this.allowNetworkUsageInRoaming = allowNetworkUsageInRoaming
        prefs = Prefs(this.context)
        backupProcessor = BackupProcessor()
        plannedBackupProcessor = PlannedBackupProcessor()
        restoreProcessor = RestoreProcessor()
        recoverProcessor = RecoverProcessor()
        // The blacklist is provided by this component, so the component must be created before it.
        contactComponent = ContactComponent.create(this.context)
        blackList = contactComponent.provideBlackList()
        // INTEGRATION selects the integration analyzer; any other mode gets the standalone one.
        competitionAnalyzer =
            if (this.competitionMode == CompetitionMode.INTEGRATION) IntegrationCompetitionAnalyzer(this.context) else StandaloneCompetitionAnalyzer(this.context)
        isInitialized = true
    }

    /**
     * Initializes WorkManager with INFO as its minimum log level; a second initialize throws
     * IllegalStateException, which is caught and only logged.
     */
    internal fun initializeWorkManager() {
        try {
            WorkManager.initialize(
                this@ContactManager.context,
                Configuration.Builder()
                    .apply {
                        // minimum logging level
                        setMinimumLoggingLevel(Log.INFO)
                    }
                    .build()
            )
            Logger.main().i(TAG, "Work-manager initialized")
        } catch (e: IllegalStateException) {
            Logger.main().e(TAG, "Work-manager already initialized")
        }
    }

    // Adds an interceptor that sets the User-Agent header on every request
    private fun httpClientBuilderWithUserAgent(userAgent: String): OkHttpClient.Builder {
        return OkHttpClient.Builder().apply {
            addInterceptor { chain ->
                val request: Request = chain.request()
                val requestBuilder = request.newBuilder()
                // header() replaces any User-Agent value already on the request, and the method
                // and body are passed through unchanged.
                requestBuilder.header("User-Agent", userAgent)
                requestBuilder.method(request.method, request.body)
                chain.proceed(requestBuilder.build())
            }
        }
    }

    /**
     * Builds one pinner entry per config, with all of that config's hashes for its host pattern,
     * and returns null when no pin list was given so that no pinner is set. It throws before
     * prepareToWork.
     */
    private val certPinBuilder: CertificatePinner.Builder?
        get() {
            if (!isPreparedToWork) throw IllegalStateException("PhotoManager not prepared to work")
            val builder: CertificatePinner.Builder?
            if (certPinList != null) {
                builder = CertificatePinner.Builder();
                certPinList?.forEach { item ->
                    builder.add(
                        item.hostPattern,
                        *item.certHashList.toTypedArray()
                    );
                }
            } else {
                builder = null
            }
            return builder;
        }

    /**
     * Returns a new builder on every read, so callers can add settings without affecting each
     * other. Example: with userAgent "" and no pins or TLS settings, the result carries only the
     * roaming interceptor.
     */
    internal val httpClientBuilder: OkHttpClient.Builder
        get() {
            if (!isPreparedToWork) {
                throw IllegalStateException("ContactManager not prepared to work")
            } else {
                var builder: OkHttpClient.Builder
                // An empty user agent skips the header interceptor entirely.
                if (userAgent.isEmpty()) {
                    builder = OkHttpClient.Builder()
                } else builder = httpClientBuilderWithUserAgent(userAgent)

                val certPinBuilder = certPinBuilder
                if (certPinBuilder != null) {
                    builder.certificatePinner(certPinBuilder.build())
                }

                // The volatile fields are copied into locals so the null check and the call use
                // the same values; the socket factory is applied only when both it and the trust
                // manager are set.
                val sslSocketFactory: SSLSocketFactory? = sslSocketFactory
                val trustManager = trustManager
                if (sslSocketFactory != null && trustManager != null) {
                    builder.sslSocketFactory(sslSocketFactory, trustManager)
                }

                builder.addInterceptor(CheckRoamingInterceptor())
                return builder
            }
        }

    /**
     * Returns a fresh builder on each read, pointed at the stored base URL, with Gson conversion
     * and the Rx error-handling call adapter.
     */
    internal val retrofitBuilder: Retrofit.Builder
        get() {
            if (!isPreparedToWork) throw IllegalStateException("ContactManager not prepared to work")
            return Retrofit.Builder().apply {
                baseUrl(baseUrl)
                addConverterFactory(GsonConverterFactory.create())
                addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
            }
        }

    @JvmStatic
    fun handleLogout(): Completable {
        // The four processors' handleLogout calls run as soon as this method is called, but the
        // settings below are cleared only when the returned Completable is subscribed.
        backupProcessor.handleLogout()
        restoreProcessor.handleLogout()
        plannedBackupProcessor.handleLogout()
        recoverProcessor.handleLogout()

        // The reset step runs only after this step completes; if it fails, the error is passed
        // downstream and the settings stay in place.
        val stepPhotoSharesCleared = blackList.clearResources()

        val stepPrepared = Completable.create { emitter ->
            prefs.clear()
            baseUrl = ""
            userAgent = ""
            userProfileId = ""
            token = ""
            deviceId = ""

            // The flag drops before the cached service is cleared, so a getter that runs
            // afterwards throws instead of building from the emptied settings.
            isPreparedToWork = false
            // Uses the same lock as the evsatroService getter, so the cache is never cleared in
            // the middle of that getter's check-and-build.
            synchronized(this) { cachedEvsatroService = null }

            certPinList = null
            sslSocketFactory = null
            trustManager = null

            emitter.onComplete()
        }

        // subscribeOn moves both steps, including prefs.clear, onto the io scheduler.
        return stepPhotoSharesCleared.andThen(stepPrepared).subscribeOn(Schedulers.io())
    }

    /**
     * Stores the server and session settings used to build the network clients.
     * Does nothing if already prepared to work.
     */
    @JvmStatic
    fun prepareToWork(
        baseUrl: String,
        token: String,
        profileId: String,
        userAgent: String,
        deviceId: String,

        certPinList: List<CertificatePinningConfig>? = null,
        sslSocketFactory: SSLSocketFactory? = null,
        trustManager: X509TrustManager? = null,
    ) {
        // A second call is ignored: calling again with another baseUrl keeps the first one until
        // handleLogout resets the flag.
        if (isPreparedToWork) return

        Logger.main().i(TAG, "Preparing to work")
        Logger.main().v(TAG, "baseUrl: ${baseUrl}")
        Logger.main().v(TAG, "userAgent: ${userAgent}")
        Logger.main().v(TAG, "userProfileId: ${profileId}")
        Logger.main().v(TAG, "uniqueDeviceId: ${deviceId}")

        // The fields are assigned before the volatile flag is set, so any thread that reads the
        // flag as true also sees these values.
        this.baseUrl = baseUrl
        this.userAgent = userAgent
        userProfileId = profileId
        this.token = token
        this.deviceId = deviceId

        this.certPinList = certPinList
        this.sslSocketFactory = sslSocketFactory
        this.trustManager = trustManager

        isPreparedToWork = true

        // This runs after the flag is set, so the builder getters already pass their check during
        // the call.
        plannedBackupProcessor.prepareToWork()

        Logger.main().i(TAG, "Prepared to work")
    }
}
