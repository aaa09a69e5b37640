package com.evsatro.cloudikecontacts.core

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.work.b_2
import androidx.work.p_2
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
import g2.j_2
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.logging.HttpLoggingInterceptor
import sd.o_2
import wf.f_2
import wf.u_2
import wf.w_2

@SuppressLint("StaticFieldLeak")
object ContactManager {
    private const val TAG = "CnMgr"

    @JvmStatic
    var isInitialized: Boolean = false
        private set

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

    val competitionObservable: o_2<CompetitionStatus>
        get() = competitionAnalyzer.getCompetitionSubj()

    internal var canScheduleBackup: Boolean = false
        private set

    internal var allowNetworkUsageInRoaming: Boolean = true
        private set

    @Volatile
    var isPreparedToWork: Boolean = false
        private set

    internal lateinit var baseUrl: String
    private lateinit var userAgent: String

    internal lateinit var userProfileId: String

    internal lateinit var token: String
        private set

    internal lateinit var deviceId: String
        private set

    @Volatile
    private var certPinList: List<CertificatePinningConfig>? = null

    @Volatile
    private var sslSocketFactory: SSLSocketFactory? = null

    @Volatile
    private var trustManager: X509TrustManager? = null

    /**
     * Built once on first access and then kept; later prepareToWork calls do not rebuild it.
     * Throws IllegalStateException if first read before prepareToWork.
     */
    internal val evsatroService: EvsatroService by lazy {
        httpClientBuilder.apply {
            a(HttpLoggingInterceptor { logMessage ->
                Logger.main().v(TAG, logMessage)
            }.apply {
                // HEADERS logs request and response lines with their headers, but no bodies.
                level = HttpLoggingInterceptor.Level.HEADERS
            })
            a(GzipRequestInterceptor())
            // Each of these two timeouts is set to 20 seconds.
            b(20, TimeUnit.SECONDS)
            c(20, TimeUnit.SECONDS)
        }
            .run { u_2(this) }
            .let { client -> retrofitBuilder.apply { b = client } }
            .run { d() }
            .a(
                EvsatroService::class.java
            )
    }

    /**
     * The first lookup throws IllegalStateException when work-manager was never initialized; it is
     * initialized once and the lookup is retried.
     */
    internal val workManager: p_2 by lazy {
        try {
            j_2.h(context)
        } catch (e: IllegalStateException) {
            Logger.main().i(TAG, "initializing work-manager ${e.message}")
            initializeWorkManager()
            j_2.h(context)
        }
    }

    enum class CompetitionMode {
        STANDALONE,
        INTEGRATION
    }

    @JvmStatic
    fun initInstance(
        context: Context,
        competitionMode: CompetitionMode,
        competitorPackageName: String,
        canScheduleBackup: Boolean,
        allowNetworkUsageInRoaming: Boolean,
    ) {
        // Later calls are ignored entirely, so their arguments never replace the first ones.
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
        contactComponent = ContactComponent.create(this.context!!)
        blackList = contactComponent.provideBlackList()
        // INTEGRATION gets the integration analyzer; every other mode falls back to standalone.
        competitionAnalyzer =
            if (this.competitionMode == CompetitionMode.INTEGRATION) IntegrationCompetitionAnalyzer(this.context) else StandaloneCompetitionAnalyzer(this.context)
        isInitialized = true
    }

    internal fun initializeWorkManager() {
        try {
            j_2.i(
                this@ContactManager.context,
                b_2(
                    b_2.a_2()
                        .apply {
                            // minimum logging level
                            b = Log.INFO
                        }
                )
            )
            Logger.main().i(TAG, "Work-manager initialized")
        } catch (e: IllegalStateException) {
            Logger.main().e(TAG, "Work-manager already initialized")
        }
    }

    // Adds an interceptor that sets the User-Agent header on every request
    private fun httpClientBuilderWithUserAgent(userAgent: String): u_2.b_2 {
        return u_2.b_2().apply {
            a { chain ->
                val realChain = chain as ag.f_2
                val request: w_2 = realChain.e
                val requestBuilder = w_2.a_2(request)
                requestBuilder.c.d("User-Agent", userAgent)
                requestBuilder.b(request.b, request.d_3)
                realChain.a(requestBuilder.a())
            }
        }
    }

    private val certPinBuilder: f_2.a_2?
        get() {
            // Throws until prepareToWork has run.
            if (!isPreparedToWork) throw IllegalStateException("PhotoManager not prepared to work")
            val builder: f_2.a_2?
            if (certPinList != null) {
                builder = f_2.a_2();
                certPinList?.forEach { item ->
                    builder.a(
                        item.hostPattern,
                        *item.certHashList.toTypedArray()
                    );
                }
            } else {
                // Null means no pinning is applied to the client builder.
                builder = null
            }
            return builder;
        }

    /**
     * Each read returns a new builder, so callers may change it freely.
     */
    internal val httpClientBuilder: u_2.b_2
        get() {
            if (!isPreparedToWork) {
                throw IllegalStateException("ContactManager not prepared to work")
            } else {
                var builder: u_2.b_2
                // After handleLogout userAgent is empty, so no User-Agent interceptor is added.
                if (userAgent.isEmpty()) {
                    builder = u_2.b_2()
                } else builder = httpClientBuilderWithUserAgent(userAgent)

                val certPinBuilder = certPinBuilder
                if (certPinBuilder != null) {
                    builder.n = certPinBuilder.b()
                }

                val sslSocketFactory: SSLSocketFactory? = sslSocketFactory
                val trustManager = trustManager
                // Both values must be present; either one alone is ignored.
                if (sslSocketFactory != null && trustManager != null) {
                    builder.k = sslSocketFactory
                    builder.l = dg.f_2.a.c(trustManager)
                }

                // Added after the User-Agent interceptor, so it runs second.
                builder.a(CheckRoamingInterceptor())
                return builder
            }
        }

    internal val retrofitBuilder: qg.u_2.b_2
        get() {
            if (!isPreparedToWork) throw IllegalStateException("ContactManager not prepared to work")
            return qg.u_2.b_2().apply {
                c(baseUrl)
                b(sg.a_2.c())
                a(RxErrorHandlingCallAdapterFactory.create())
            }
        }

    @JvmStatic
    fun handleLogout(): sd.a_2 {
        // The processors are reset at call time, before the returned chain runs.
        backupProcessor.handleLogout()
        restoreProcessor.handleLogout()
        plannedBackupProcessor.handleLogout()
        recoverProcessor.handleLogout()

        // This step and the state reset below are deferred until the returned chain runs; clearing
        // the black list comes first.
        val stepPhotoSharesCleared = blackList.clearResources()

        val stepPrepared = sd.a_2.f { emitter ->
            prefs.clear()
            baseUrl = ""
            userAgent = ""
            userProfileId = ""
            token = ""
            deviceId = ""

            // Clearing this flag lets the next prepareToWork call store new settings.
            isPreparedToWork = false

            certPinList = null
            sslSocketFactory = null
            trustManager = null

            emitter.onComplete()
        }

        return stepPhotoSharesCleared.c(stepPrepared).m(pe.a_2.c)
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
        // Repeated calls do nothing until handleLogout clears the flag.
        if (isPreparedToWork) return

        Logger.main().i(TAG, "Preparing to work")
        Logger.main().v(TAG, "baseUrl: ${baseUrl}")
        Logger.main().v(TAG, "userAgent: ${userAgent}")
        Logger.main().v(TAG, "userProfileId: ${profileId}")
        Logger.main().v(TAG, "uniqueDeviceId: ${deviceId}")

        this.baseUrl = baseUrl
        this.userAgent = userAgent
        userProfileId = profileId
        this.token = token
        this.deviceId = deviceId

        this.certPinList = certPinList
        this.sslSocketFactory = sslSocketFactory
        this.trustManager = trustManager

        // Set only after every field is assigned. The write is volatile, so a thread that sees
        // true also sees those values.
        isPreparedToWork = true

        // Runs after the flag is set, so the network builders no longer throw when it uses them.
        plannedBackupProcessor.prepareToWork()

        Logger.main().i(TAG, "Prepared to work")
    }
}
