/*
 * Sets up and runs a photo library as one process-wide singleton. initInstance runs once and
 * builds everything: two Room databases (personal and family), their prefs, the event manager, the
 * upload stack, timelines, trash, search, albums, shared links, and a WorkManager worker factory.
 * prepareToWork then stores one user's session values (base URL, token, profile id, user agent,
 * pinning and TLS settings) and starts uploads, notifications and scans. httpClientBuilder,
 * retrofitBuilder and getCertPinBuilder throw until prepareToWork has run. handleLogout stops and
 * clears everything and resets isPreparedToWork, so the order is initInstance once, then
 * prepareToWork and handleLogout in alternation.
 */
package com.evsatro.cloudikephotos

import android.annotation.SuppressLint
import android.content.Context

import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkManager

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.FamilyItem
import com.evsatro.cloudikephotos.core.data.migration.m_34_35.MIGRATION_34_35
import com.evsatro.cloudikephotos.core.data.migration.m_35_36.MIGRATION_35_36
import com.evsatro.cloudikephotos.core.data.migration.m_36_37.MIGRATION_36_37
import com.evsatro.cloudikephotos.core.data.migration.m_37_38.MIGRATION_37_38
import com.evsatro.cloudikephotos.core.data.migration.m_38_39.MIGRATION_38_39
import com.evsatro.cloudikephotos.core.data.migration.m_39_40.MIGRATION_39_40
import com.evsatro.cloudikephotos.core.data.migration.m_40_41.MIGRATION_40_41
import com.evsatro.cloudikephotos.core.data.migration.m_41_42.MIGRATION_41_42
import com.evsatro.cloudikephotos.core.data.migration.m_42_43.MIGRATION_42_43
import com.evsatro.cloudikephotos.core.data.migration.m_43_44.MIGRATION_43_44
import com.evsatro.cloudikephotos.core.data.migration.m_44_45.MIGRATION_44_45
import com.evsatro.cloudikephotos.core.data.migration.m_45_46.MIGRATION_45_46
import com.evsatro.cloudikephotos.core.data.migration.m_46_47.MIGRATION_46_47
import com.evsatro.cloudikephotos.core.data.migration.m_47_48.MIGRATION_47_48
import com.evsatro.cloudikephotos.core.events.EventManager
import com.evsatro.cloudikephotos.core.events.EventManagerImpl
import com.evsatro.cloudikephotos.core.events.data.InternalEvent
import com.evsatro.cloudikephotos.core.family.FamilyManager
import com.evsatro.cloudikephotos.core.family.FamilyNotFoundException
import com.evsatro.cloudikephotos.core.pref.Prefs
import com.evsatro.cloudikephotos.core.rest.CertificatePinningConfig
import com.evsatro.cloudikephotos.core.rest.CheckRoamingInterceptor
import com.evsatro.cloudikephotos.core.rest.adapter.RxErrorHandlingCallAdapterFactory
import com.evsatro.cloudikephotos.core.search.Search
import com.evsatro.cloudikephotos.core.timeline.ScanController
import com.evsatro.cloudikephotos.core.timeline.ScanStatus
import com.evsatro.cloudikephotos.core.timeline.Timeline
import com.evsatro.cloudikephotos.core.timeline.TimelineTrash
import com.evsatro.cloudikephotos.core.timeline.foreground.ScanWorker
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendScanInternal
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalScanOnSubs
import com.evsatro.cloudikephotos.core.upload.UploadManager
import com.evsatro.cloudikephotos.core.upload.UploadManagerImpl
import com.evsatro.cloudikephotos.core.upload.controller.UploadController
import com.evsatro.cloudikephotos.core.upload.controller.UploadControllerImpl
import com.evsatro.cloudikephotos.core.upload.launcher.UploaderWorker
import com.evsatro.cloudikephotos.core.upload.notification.UploadNotificationManagerImpl
import com.evsatro.cloudikephotos.core.upload.policy.UploadPolicyProviderForced
import com.evsatro.cloudikephotos.core.upload.policy.UploadPolicyProviderOrdinary
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepositoryImpl
import com.evsatro.cloudikephotos.core.upload.repository.network.UploadNetworkRepositoryImpl
import com.evsatro.cloudikephotos.core.upload.uploader.Uploader
import com.evsatro.cloudikephotos.core.upload.uploader.UploaderImpl
import com.evsatro.cloudikephotos.core.user.UserManager
import com.evsatro.cloudikephotos.core.utils.Feature
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapperImpl
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLoggerImpl
import com.evsatro.cloudikephotos.core.workmanager.CommonWorkerFactory
import com.evsatro.cloudikephotos.features.albums.Albums
import com.evsatro.cloudikephotos.features.albums.AlbumsImpl
import com.evsatro.cloudikephotos.features.extension.Extensions
import com.evsatro.cloudikephotos.features.share.SharedLinks
import com.evsatro.cloudikephotos.features.share.SharedLinksImpl
import com.evsatro.cloudikephotos.features.upload.Upload
import com.evsatro.cloudikephotos.features.upload.UploadImpl
import com.evsatro.cloudikephotos.features.websocket.WebSocketEventHandler
import com.evsatro.cloudikephotos.features.websocket.WebSocketEventHandlerImpl

import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The object keeps the Context from initInstance in a singleton field, which lint reports as a
 * static field leak; this annotation turns that check off.
 */
@SuppressLint("StaticFieldLeak")
object PhotoManager {

    /**
     * Tag for every Logger.main() call in this object.
     */
    private const val TAG = "PhMgr"

    /**
     * initInstance stores and logs this value; here it is exposed only through the internal
     * competitionMode property.
     */
    enum class CompetitionMode {
        STANDALONE,
        INTEGRATION,
    }

    /**
     * Base client created on first use; every builder here comes from its newBuilder(), so the
     * clients they build share this client's connection pool and dispatcher.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient()
    }

    /**
     * Holds the personal and family albums and shared-link features; handleLogout calls
     * stopOperations on each entry, then clearData after the upload stop.
     */
    private val featuresList = mutableListOf<Feature>()

    /**
     * On first access, WorkManager.getInstance throws IllegalStateException if WorkManager is not
     * initialised yet; the catch initialises it with this object's worker factory and asks again.
     * It reads context, so accessing it before initInstance throws for the uninitialised lateinit.
     */
    internal val workManager: WorkManager by lazy {
        try {
            WorkManager.getInstance(context)
        } catch (e: IllegalStateException) {
            Logger.main().i(TAG, "Initialising work-manager ${e.message}")
            initializeWorkManager()
            WorkManager.getInstance(context)
        }
    }

    /**
     * The same two counters go to UploadManagerImpl and to UploaderWorker.Factory, so both see one
     * count for ordinary uploads and one for forced uploads; prepareToWork resets both to zero.
     */
    private val uploaderWorkerCounter = AtomicInteger(0)
    private val forcedUploaderWorkerCounter = AtomicInteger(0)

    /**
     * Set only by initInstance; reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var competitionMode: CompetitionMode
        private set

    internal lateinit var competitorPackageName: String
        private set

    /**
     * Flag to enable technical background scans scheduling.
     * Set during initialization. By default, scans have to be disabled.
     */
    private var enablePeriodicScans = false

    @Volatile
    lateinit var context: Context
        private set

    /**
     * Personal store; handleLogout clears it, and it also keeps the background-scan version.
     */
    private lateinit var personalPrefs: Prefs
    /**
     * Family store; prefs(true) returns it only while a non-blank family profile id is known.
     */
    private lateinit var familyPrefs: Prefs

    /**
     * Also backs the upload database repository that the uploaders and upload controller share.
     */
    @Volatile
    private lateinit var personalDb: PhotoDatabase

    @Volatile
    private lateinit var familyDb: PhotoDatabase

    /**
     * The two uploaders are built the same way except for the policy provider, ordinary or forced;
     * both go to the UploaderWorker factory.
     */
    private lateinit var ordinaryUploader: Uploader
    private lateinit var forcedUploader: Uploader
    private lateinit var uploadController: UploadController
    /**
     * Started in prepareToWork and stopped in the logout Completable.
     */
    private lateinit var uploadNotificationManager: UploadNotificationManagerImpl
    /**
     * Built in initInstance with the personal and family albums, so server events can reach both
     * sides.
     */
    @JvmStatic
    lateinit var webSocketEventHandler: WebSocketEventHandler
        private set
    @JvmStatic
    lateinit var userManager: UserManager
        private set
    /**
     * Shared by the uploaders, the controller, the notification manager, the albums and the shared
     * links.
     */
    internal lateinit var uploadManager: UploadManager
        private set

    /**
     * Personal timeline; scanController and the ScanWorker factory use it, and it also schedules
     * the background scans.
     */
    @JvmStatic
    lateinit var timeline: Timeline
        private set
    @JvmStatic
    lateinit var timelineTrash: TimelineTrash
        private set

    @JvmStatic
    lateinit var search: Search
        private set

    /**
     * Family counterparts share no objects with the personal ones except the event manager and
     * upload manager.
     */
    @JvmStatic
    lateinit var familyTimeline: Timeline
        private set
    @JvmStatic
    lateinit var familyTimelineTrash: TimelineTrash
        private set
    @JvmStatic
    lateinit var familyManager: FamilyManager
        private set
    @JvmStatic
    lateinit var familySearch: Search
        private set
    /**
     * Keeps the subscription that copies each family emission into familyProfileId.
     */
    private lateinit var familyDisposable: Disposable

    /**
     * Set by prepareToWork, returned by userId(false), and blanked on logout.
     */
    private lateinit var userProfileId: String

    /**
     * Started by prepareToWork and told about logout before anything else stops.
     */
    internal lateinit var scanController: ScanController
    @JvmStatic
    lateinit var albums: Albums
        private set
    internal lateinit var eventManager: EventManager
    @JvmStatic
    lateinit var extensions: Extensions
    /**
     * Used by retrofitBuilder; prepareToWork sets it and handleLogout empties it.
     */
    internal lateinit var baseUrl: String
    /**
     * An empty value makes httpClientBuilder skip the User-Agent interceptor.
     */
    internal lateinit var userAgent: String
    internal lateinit var token: String
        private set

    @JvmStatic
    lateinit var familyAlbums: Albums
        private set
    @JvmStatic
    lateinit var sharedLinks: SharedLinks
        private set
    @JvmStatic
    lateinit var familySharedLinks: SharedLinks
        private set

    @JvmStatic
    lateinit var upload: Upload

    /**
     * True from prepareToWork until the logout Completable finishes; the builders and
     * checkPreparedToWork throw while it is false.
     */
    @Volatile
    var isPreparedToWork = false
        private set

    /**
     * Set at the end of initInstance; any later initInstance call only logs a warning and returns.
     */
    @JvmStatic
    var isInitialized = false
        private set

    /**
     * Read by getCertPinBuilder; null means no pinner is added.
     */
    @Volatile
    private var certPinList: List<CertificatePinningConfig>? = null

    /**
     * Used only together with trustManager; if either one is null, the builder keeps its default
     * TLS setup.
     */
    @Volatile
    private var sslSocketFactory: SSLSocketFactory? = null

    @Volatile
    private var trustManager: X509TrustManager? = null

    /**
     * Updated from familyManager.familyObservable; null or blank makes prefs(true) and
     * userId(true) throw.
     */
    @Volatile
    private var familyProfileId: String? = null

    /**
     * The stop calls up to the return run right away on the caller's thread. The upload shutdown
     * and all clearing are inside the returned cold Completable, on the io scheduler, so nothing
     * is cleared and isPreparedToWork stays true until a caller subscribes.
     */
    @JvmStatic
    fun handleLogout(): Completable {
        Logger.main().i(TAG, "Logging out")
        // LogoutEvent(true) marks the start of logout for subscribers; LogoutEvent(false) at the
        // end of the chain marks that it is done.
        eventManager.pushEvent(InternalEvent.LogoutEvent(true))
        scanController.onLoggingOut()
        // This does nothing when periodic scans were disabled in initInstance.
        cancelBackgroundScans()
        timeline.stopReloadTimeline()
        timeline.stopPostingEvents()
        timeline.operations.stopOperations()
        timelineTrash.stopReloadTrash()
        timelineTrash.operations.stopOperations()
        familyTimeline.stopReloadTimeline()
        familyTimeline.stopPostingEvents()
        familyTimeline.operations.stopOperations()
        familyTimelineTrash.stopReloadTrash()
        familyTimelineTrash.operations.stopOperations()
        featuresList.forEach { it.stopOperations() }
        search.stopReadingSearchResult()
        familySearch.stopReadingSearchResult()
        familyManager.operations.stopOperations()

        // These upload stop calls run when the Completable is subscribed; the chained 500 ms timer
        // then delays the clearing below.
        return Completable.create {
            uploadController.stop()
            uploadManager.stopUploader()
            uploadNotificationManager.stop()
            it.onComplete()
        }
            .andThen(Completable.timer(500, TimeUnit.MILLISECONDS))
            .doOnComplete {
                // Runs only after the upload components are stopped and the timer has fired, so
                // clearing follows the stop of every reload, operation and upload.
                timeline.clearData()
                familyTimeline.clearData()
                search.clearData()
                familySearch.clearData()
                familyManager.clearData()
                // The list stays: features are added to it only in initInstance, and the next
                // user's logout clears their albums and links too.
                featuresList.forEach { it.clearData() }

                // Publishes default values for scan status and the backend, chunk, storage and
                // token flags, so subscribers drop the old user's state.
                eventManager.pushEvent(InternalEvent.ScanStatusChangeEvent(ScanStatus.default()))
                eventManager.pushEvent(InternalEvent.BackendFetchEvent(false))
                eventManager.pushEvent(InternalEvent.FirstMediaChunkReadEvent(false))
                eventManager.pushEvent(InternalEvent.LowCloudStorageEvent(false))
                eventManager.pushEvent(InternalEvent.TokenExpiredEvent(false))

                // The upload address came from this user's photos summary; the next user's uploads
                // must not go there.
                UploadNetworkRepositoryImpl(context).setProxyNotAvailable()
                // Both stores are wiped, including the saved background-scan version, so the next
                // prepareToWork sees version 0 style defaults and reschedules.
                personalPrefs.clear()
                familyPrefs.clear()
                // Session values are blanked here, and certPinList, sslSocketFactory and
                // trustManager are set to null, so the next user's prepareToWork brings its own.
                baseUrl = ""
                userAgent = ""
                userProfileId = ""
                token = ""
                certPinList = null
                sslSocketFactory = null
                trustManager = null
                // Cleared last, just before the final event, so from here the builders throw and
                // prepareToWork accepts a new session.
                isPreparedToWork = false
                eventManager.pushEvent(InternalEvent.LogoutEvent(false))
            }
            .doOnComplete { Logger.main().i(TAG, "Logged out") }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Only the personal timeline holds scheduled background scans, and only when they were
     * enabled.
     */
    private fun cancelBackgroundScans() {
        if (enablePeriodicScans) {
            timeline.cancelBackgroundScans()
        }
    }

    private fun closeDb() {
        personalDb.close()
        familyDb.close()
    }

    /**
     * Returns null when no pin list was given; otherwise it adds one entry per config, with that
     * config's host pattern and all its hashes. Two configs give two add calls. It throws before
     * prepareToWork.
     */
    private fun getCertPinBuilder(): CertificatePinner.Builder? {
        if (!isPreparedToWork) throw IllegalStateException("PhotoManager not prepared to work")
        val certPinList = certPinList ?: return null
        return CertificatePinner.Builder().apply {
            certPinList.forEach {
                add(it.hostPattern, *it.certHashList.toTypedArray())
            }
        }
    }

    /**
     * Adds an interceptor that rebuilds every request with the given User-Agent; header() replaces
     * any value already set, and method(request.method, request.body) keeps the verb and body.
     */
    private fun httpClientBuilderWithUserAgent(userAgent: String): OkHttpClient.Builder {
        return okHttpClient.newBuilder().apply {
            addInterceptor { chain ->
                val request = chain.request()
                chain.proceed(
                    request.newBuilder()
                        .header("User-Agent", userAgent)
                        .method(request.method, request.body)
                        .build()
                )
            }
        }
    }

    /**
     * Can run only once per process. The build order matters: the databases and event manager come
     * first because the upload stack and features take them as arguments, and WorkManager comes
     * last because its factory captures the uploaders and timeline.
     */
    @JvmStatic
    fun initInstance(
        context: Context,
        competitionMode: CompetitionMode,
        competitorPackageName: String,
        enablePeriodicScans: Boolean,
    ) {
        // A repeated call is ignored even if its arguments differ, so the first mode, package and
        // scan flag stay in effect.
        if (isInitialized) {
            Logger.main().w(TAG, "PhotoManager already initialized, skipping second initialization.")
            return
        }

        this.context = context
        this.competitionMode = competitionMode
        this.competitorPackageName = competitorPackageName
        Logger.main().i(TAG, "Competition mode: $competitionMode")
        Logger.main().i(TAG, "Competitor package: '$competitorPackageName'")

        this.enablePeriodicScans = enablePeriodicScans

        // One migration chain for both databases; a database at version 40 runs 40→41 and each
        // later step in turn, up to 47→48.
        val migrations = arrayOf(
            MIGRATION_34_35, MIGRATION_35_36,
            MIGRATION_36_37, MIGRATION_37_38,
            MIGRATION_38_39, MIGRATION_39_40,
            MIGRATION_40_41, MIGRATION_41_42,
            MIGRATION_42_43, MIGRATION_43_44,
            MIGRATION_44_45,
            MIGRATION_45_46, MIGRATION_46_47,
            MIGRATION_47_48,
        )

        // A downgrade wipes and recreates the database instead of failing; upgrades must follow
        // the chain above.
        personalDb = Room.databaseBuilder(context, PhotoDatabase::class.java, "evsatro_personal_photos.db")
            .addMigrations(*migrations)
            .fallbackToDestructiveMigrationOnDowngrade()
            .build()
        familyDb = Room.databaseBuilder(context, PhotoDatabase::class.java, "evsatro_family_photos.db")
            .addMigrations(*migrations)
            .fallbackToDestructiveMigrationOnDowngrade()
            .build()

        // The personal and family stores differ only by this boolean argument.
        personalPrefs = Prefs(context, false)
        familyPrefs = Prefs(context, true)

        eventManager = EventManagerImpl(LoggerWrapperImpl)

        userManager = UserManager()

        //upload
        val uploadRepository = UploadDatabaseRepositoryImpl(personalDb)
        val uploadTargetLogger = TargetLoggerImpl("UploadManager")
        // Both worker counters go here, the same instances the worker factory gets.
        uploadManager = UploadManagerImpl(
            eventManager,
            uploadRepository,
            uploaderWorkerCounter,
            forcedUploaderWorkerCounter,
            uploadTargetLogger
        )

        // Each uploader gets its own UploadNetworkRepositoryImpl but shares uploadRepository, so
        // both read and write the same upload records.
        ordinaryUploader = UploaderImpl(
            context,
            eventManager, uploadManager,
            userManager,
            UploadPolicyProviderOrdinary(uploadManager),
            UploadNetworkRepositoryImpl(context),
            uploadRepository,
        )
        forcedUploader = UploaderImpl(
            context,
            eventManager, uploadManager,
            userManager,
            UploadPolicyProviderForced(),
            UploadNetworkRepositoryImpl(context),
            uploadRepository,
        )
        uploadController = UploadControllerImpl(
            context,
            uploadManager,
            uploadRepository,
            eventManager,
            uploadTargetLogger,
        )
        uploadNotificationManager = UploadNotificationManagerImpl(
            context,
            uploadManager,
            uploadTargetLogger,
        )

        // Each side's timeline and trash share one BackendScanInternal, chosen by the family flag.
        val backendScanInternal = BackendScanInternal(false, eventManager)
        val familyBackendScanInternal = BackendScanInternal(true, eventManager)

        // Makes sure the list holds only the four features added below.
        featuresList.clear()

        val pAlbums = AlbumsImpl(false, uploadManager)
        val fAlbums = AlbumsImpl(true, uploadManager)
        val pSharedLinks = SharedLinksImpl(false, uploadManager)
        val fSharedLinks = SharedLinksImpl(true, uploadManager)
        timeline = Timeline(false, backendScanInternal, eventManager)
        familyTimeline = Timeline(true, familyBackendScanInternal, eventManager)
        albums = pAlbums
        familyAlbums = fAlbums
        timelineTrash = TimelineTrash(false, backendScanInternal)
        familyTimelineTrash = TimelineTrash(true, familyBackendScanInternal)
        search = Search(false)
        familySearch = Search(true)
        familyManager = FamilyManager()
        // Runs for every emission; an empty optional sets familyProfileId to null, which blocks
        // family prefs and ids until a family item arrives.
        familyDisposable = familyManager.familyObservable.subscribe { optional ->
            val value: FamilyItem? = optional.value
            familyProfileId = value?.sharedUserId?.toString()
        }
        sharedLinks = pSharedLinks
        familySharedLinks = fSharedLinks

        featuresList.add(pAlbums)
        featuresList.add(fAlbums)
        featuresList.add(pSharedLinks)
        featuresList.add(fSharedLinks)

        // Gets only the personal timeline; family scans are not driven from here.
        scanController = ScanController(context, timeline, LoggerWrapperImpl)
        extensions = Extensions()
        upload = UploadImpl(uploadManager, uploadNotificationManager)
        webSocketEventHandler = WebSocketEventHandlerImpl(
            false,
            pAlbums,
            fAlbums,
            familyManager,
            userManager,
            eventManager,
            LoggerWrapperImpl
        )

        // Runs after all components exist; it goes through LocalScanOnSubs with the app context.
        LocalScanOnSubs.checkMediaStorePermissions(context)

        isInitialized = true

        // Needs ordinaryUploader, forcedUploader, timeline and the counters built above, because
        // the factory captures them.
        initializeWorkManager()
    }

    /**
     * Public constants: a digest algorithm name and a matching text prefix for checksums.
     */
    const val CHECKSUM_DIGEST_ALGORITHM = "SHA1"
    const val CHECKSUM_PREFIX = "sha1:"

    /**
     * Called from initInstance and from the workManager fallback. WorkManager.initialize throws
     * IllegalStateException if WorkManager is already set up; that case is only logged, and the
     * existing configuration and factory stay in use.
     */
    private fun initializeWorkManager() {
        try {
            val factory = CommonWorkerFactory(
                mapOf(
                    UploaderWorker::class.java to UploaderWorker.Factory(
                        ordinaryUploader, forcedUploader,
                        uploaderWorkerCounter, forcedUploaderWorkerCounter,
                        eventManager, uploadNotificationManager
                    ),
                    ScanWorker::class.java to ScanWorker.Factory(
                        timeline, LoggerWrapperImpl
                    )
                )
            )
            // Registers the factory, so ScanWorker and UploaderWorker instances are built with
            // this object's components instead of by reflection.
            WorkManager.initialize(
                context,
                Configuration.Builder()
                    .setMinimumLoggingLevel(android.util.Log.INFO)
                    .setWorkerFactory(factory)
                    .build()
            )
            Logger.main().i(TAG, "Work-manager initialised")
        } catch (e: IllegalStateException) {
            Logger.main().w(TAG, "Work-manager already initialised")
        }
    }

    /**
     * Returns at once while a session is active, so new credentials take effect only after a
     * logout Completable has completed.
     */
    @JvmStatic
    fun prepareToWork(
        baseUrl: String,
        token: String,
        profileId: String,
        userAgent: String,
        certPinList: List<CertificatePinningConfig>? = null,
        sslSocketFactory: SSLSocketFactory? = null,
        trustManager: X509TrustManager? = null,
    ) {
        if (isPreparedToWork) return
        // Resets both worker counters to zero, so each session starts its worker counts at zero.
        uploaderWorkerCounter.set(0)
        forcedUploaderWorkerCounter.set(0)
        Logger.main().i(TAG, "Preparing to work")
        Logger.main().v(TAG, "baseUrl: $baseUrl")
        Logger.main().v(TAG, "userAgent: $userAgent")
        Logger.main().v(TAG, "userProfileId: $profileId")
        // These fields are assigned before the flag below, so anything that sees isPreparedToWork
        // as true also finds a base URL, token and TLS settings.
        PhotoManager.baseUrl = baseUrl
        PhotoManager.userAgent = userAgent
        userProfileId = profileId
        PhotoManager.token = token
        PhotoManager.certPinList = certPinList
        PhotoManager.sslSocketFactory = sslSocketFactory
        PhotoManager.trustManager = trustManager
        // Set before the controllers start, so their calls to the builders or checkPreparedToWork
        // do not throw.
        isPreparedToWork = true
        Logger.main().i(TAG, "Prepared to work")
        // Stuck uploads are checked before the upload controller starts processing.
        uploadManager.checkStuckUploads()
        uploadController.start()
        uploadNotificationManager.start()
        scanController.start()

        // Returns right away; the scheduling check runs in a coroutine.
        scheduleBackgroundScans()
    }

    /**
     * Compared with the version saved in personalPrefs. A saved 1 against 2 forces one reschedule
     * and then saves 2; after logout clears prefs, the next session reschedules again.
     */
    private const val BACKGROUND_SCANS_VERSION = 2

    /**
     * Launches in a new scope on Dispatchers.Default and returns a Job that callers here ignore,
     * so prepareToWork never waits for scheduling.
     */
    private fun scheduleBackgroundScans() = CoroutineScope(Dispatchers.Default).launch {
        if (!enablePeriodicScans) {
            Logger.main().i(TAG, "Background scans disabled during initialization")
            return@launch
        }

        val lastScanVersion = personalPrefs.backgroundScanVersion
        Logger.main()
            .i(
                TAG,
                "Last background scans version: $lastScanVersion; " +
                        "current scans version: $BACKGROUND_SCANS_VERSION"
            )
        // An outdated saved version takes priority; otherwise scans are rescheduled only when the
        // timeline reports none scheduled. Saved 2 with scans scheduled gives false.
        val isRescheduleNeeded = when {
            lastScanVersion < BACKGROUND_SCANS_VERSION -> {
                Logger.main().i(TAG, "Background scans scheduling renewal is required")
                true
            }
            !timeline.isBackgroundScanScheduled() -> {
                Logger.main()
                    .i(TAG, "Background scans finished - rescheduling is required")
                true
            }
            else -> false
        }

        // Old scans are cancelled before new ones are set up, and the version is saved only after
        // setup, so a failed setup is retried on the next prepareToWork.
        if (isRescheduleNeeded) {
            cancelBackgroundScans()
            timeline.setupTriggeredScans()
            personalPrefs.backgroundScanVersion = BACKGROUND_SCANS_VERSION
        } else {
            Logger.main().i(TAG, "Background scans scheduling is up-to-date")
        }
    }

    /**
     * Internal guard with the same condition as the builders, but with a generic message.
     */
    internal fun checkPreparedToWork() {
        if (!isPreparedToWork) {
            throw IllegalStateException("Check failed.")
        }
    }

    /**
     * The flag only chooses between the two databases; both use the same schema and migrations.
     */
    internal fun database(isFamily: Boolean): PhotoDatabase {
        return if (isFamily) {
            familyDb
        } else {
            personalDb
        }
    }

    /**
     * Builds a fresh builder on every access. It adds the optional User-Agent interceptor first,
     * then certificate pinning, then custom TLS when both parts are set, and the roaming-check
     * interceptor last.
     */
    internal val httpClientBuilder: OkHttpClient.Builder get() {
        if (!isPreparedToWork) throw IllegalStateException("PhotoManager not prepared to work")
        val builder = if (userAgent.isEmpty()) {
            okHttpClient.newBuilder()
        } else {
            httpClientBuilderWithUserAgent(userAgent)
        }

        getCertPinBuilder()?.run {
            builder.certificatePinner(build())
        }

        // Local copies of the volatile fields, so the null check and the call see the same values
        // even if a logout clears them at the same time.
        val sslSocketFactory = sslSocketFactory
        val trustManager = trustManager
        if (sslSocketFactory != null && trustManager != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManager)
        }

        builder.addInterceptor(CheckRoamingInterceptor())

        return builder
    }

    /**
     * Sets no client, so callers attach one, normally from httpClientBuilder. Errors go through
     * the Rx error-handling call adapter.
     */
    internal val retrofitBuilder: Retrofit.Builder get() {
        if (!isPreparedToWork) throw IllegalStateException("PhotoManager not prepared to work")
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory())
    }

    /**
     * Family prefs need a non-blank family id and throw IllegalStateException otherwise; personal
     * prefs have no check.
     */
    internal fun prefs(isFamily: Boolean): Prefs {
        return if (isFamily) {
            val familyId = this.familyProfileId
            if (familyId == null || familyId.isBlank()) throw IllegalStateException("Family Id not set")
            familyPrefs
        } else {
            personalPrefs
        }
    }

    /**
     * Family lookup throws FamilyNotFoundException when no non-blank id is known. The personal id
     * is returned as stored, so after logout it is empty.
     */
    internal fun userId(isFamily: Boolean): String {
        return if (isFamily) {
            val familyId = this.familyProfileId
            if (familyId == null || familyId.isBlank()) throw FamilyNotFoundException("Family Id not set")
            familyId
        } else {
            userProfileId
        }
    }
}
