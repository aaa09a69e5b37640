/*
 * Application class that, in the app's main process only, sets up logging, crash reporting, the
 * HTTP client, notification channels and the file, photo, contact and cleaner libraries, then runs
 * authInit when a token is already stored. It also holds process-wide state that other screens
 * read and write: the companion's instance, the current activity, one shared progress dialog slot,
 * and StateFlow and LiveData events. authInit prepares the libraries, opens the connection and
 * fetches user settings in an order that depends on whether this is a stored-session start or a
 * fresh login. logOut closes the connection and either opens LoginActivity or ends the process.
 * Failures elsewhere go through onOperationFailed, which picks a handler by exception type on the
 * main thread.
 */
package com.evsatro.evsatro

import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.view.ContextThemeWrapper
import app.photos.flashbacks.FlashbacksInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import base.BaseApplication
import app.callbacks.RxErrorConsumer
import cache.LocaleCache
import com.evsatro.evsatro.rest.getRestApi
import com.evsatro.evsatro.tool.ApiClient
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.CrashReporter
import com.evsatro.evsatro.tool.RoutingInterceptor
import com.evsatro.evsatro.tool.ShowSubsFreq
import com.evsatro.evsatro.tool.UrlManager
import com.evsatro.evsatro.tool.UserSettingsManager
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.currentLocale
import com.evsatro.evsatro.tool.isSubscriptionsPending
import com.evsatro.evsatro.tool.getString as localizedString
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.tool.logWarning as logWarn
import com.evsatro.evsatro.ui.ActivityBase
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.cleaner.CleanerHelper
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.dismissIfShowing
import com.evsatro.evsatro.websocket.WebSocketManager
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikecleaner.core.CleanerManager
import com.evsatro.cloudikecleaner.core.CleanerManagerFactory
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikecommon.exceptions.share.SharedLinkCountPerTimeExceededException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telkomsigma.mobilecloudbisnis.R
import app.connection.ConnectionManager
import app.ui.shared.ConsumableEvent
import io.reactivex.internal.observers.EmptyCompletableObserver
import io.reactivex.plugins.RxJavaPlugins
import io.realm.Realm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import notifications.NotificationHelper
import okhttp3.OkHttpClient
import photos.PhotoScanProvider
import photos.PhotoUploadAdapter
import app.storage.ExternalStorageHelper
import app.storage.StorageState
import urls.UrlProvider
import java.security.cert.CertificateException
import java.util.Calendar
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import kotlin.system.exitProcess

class App : BaseApplication() {
    companion object {
        init {
            // Runs once, when the class is initialized, and gives the initializing thread the
            // class loader that loaded App, so lookups through that thread's context class loader
            // can find the app's classes.
            Thread.currentThread().contextClassLoader = App::class.java.classLoader
        }

        @JvmStatic
        lateinit var instance: App
        var initialized = false

        /** The expired-link notice is shown once per process. */
        var linkExpiredNotificationShown = false

        /**
         * Created on first access and shared by the whole process, so a selection made on one
         * screen can still be read on another.
         */
        val selectedPhotoItems by lazy { HashMap<Any, PhotoItem>() }
        val selectedFileItems by lazy { HashMap<Any, FileItem>() }

        val currentLanguage: String
            get() {
                // Falls back to the first entry of the languages array when the locale's language
                // is not listed; if the array were "en", "id", a device in French would get "en".
                var language = currentLocale.language
                val languages = instance.resources.getStringArray(R.array.languages)
                if (!languages.contains(language)) {
                    language = languages[0]
                }
                return language
            }

        /** A new random id for this install, stored by MainActivity on a signed-out start. */
        fun createClientId(): String = UUID.randomUUID().toString()

        /** Logs a failure of the named task; report also sends it to crash reporting. */
        fun logException(t: Throwable?, taskName: String?, report: Boolean = false) {
            logError("App", "$taskName error: ", t)
            // Crash reporting is used only when both report is true and there is a throwable; a
            // null t is still logged.
            if (report && t != null) FirebaseCrashlytics.getInstance().recordException(t)
        }

        fun onOperationFailed(
            t: Throwable? = null,
            taskName: String? = null,
            message: String? = null,
            silent: Boolean = false
        ) {
            // Runs on the main thread in a new coroutine, so callers on any thread return at once
            // and the dialogs and LiveData below are touched on the main thread only.
            GlobalScope.launch(Dispatchers.Main) {
                val app = instance
                val handled = when {
                    // A handshake failure counts as a pinning error only when a
                    // CertificateException caused it; other handshake failures fall through to the
                    // generic dialog.
                    t is SSLPinningException ||
                        (t is SSLHandshakeException && t.cause is CertificateException) -> {
                        app.progressDialog.dismissIfShowing()
                        // setValue is allowed here because this coroutine runs on the main thread;
                        // observers of sslErrorLiveData or errorLiveData see true.
                        app.sslErrorLiveData.value = true
                        true
                    }
                    t is UnauthorizedException -> {
                        logWarn("App", "Unauthorized access, logging out", t)
                        // logOut ignores a call made while a logout is already running, so a burst
                        // of unauthorized replies leads to one logout.
                        app.logOut()
                        true
                    }
                    t is NotEnoughSpaceException -> {
                        app.progressDialog.dismissIfShowing()
                        val activity = instance.currentActivity
                        // The low-storage dialog goes into the shared progressDialog slot, so the
                        // next dismissIfShowing on that slot closes it.
                        app.progressDialog = FilesHelper.showLowStorageDialog(t.requiredSpace, activity)
                        true
                    }
                    t is SharedLinkCountPerTimeExceededException -> {
                        // With no current activity this error is still counted as handled, so no
                        // generic dialog follows.
                        app.currentActivity?.let { Toasts.showError(it, app.getString(R.string.l_notification_linksLimit)) }
                        true
                    }
                    else -> false
                }
                // silent suppresses only this generic dialog; the typed cases above run regardless
                // of it.
                if (!handled && !silent) {
                    instance.progressDialog.dismissIfShowing()
                    instance.progressDialog = Dialogs.showMessageDialog(
                        instance.currentActivity,
                        message ?: localizedString(R.string.l_notification_tryAgain, null)
                    )
                }
                // Every failure is logged, handled or not; a null taskName is logged as the text
                // null.
                logError("App", "$taskName error: ", t)
            }
        }

        /**
         * Sends the language to the profile only when a token is stored and updateProfile is true,
         * and changes the local setting only when it differs. If the stored language is already
         * "en" and language is "en", the server call is still made but the caches are kept and no
         * activity is recreated.
         */
        suspend fun applyLanguage(language: String, updateProfile: Boolean, silent: Boolean) {
            try {
                val login = Prefs.getToken()
                if (login != null) {
                    // The progress dialog opens only when updateProfile is true, yet it is closed
                    // whenever silent is false.
                    if (!silent && updateProfile) {
                        withContext(Dispatchers.Main) {
                            instance.progressDialog.dismissIfShowing()
                            instance.progressDialog = Dialogs.showProgressDialog(instance.currentActivity, null, true)
                        }
                    }
                    if (updateProfile) {
                        getRestApi().changeProfile(login, language)
                    }
                    if (!silent) {
                        withContext(Dispatchers.Main) {
                            instance.progressDialog.dismissIfShowing()
                        }
                    }
                }
                if (Prefs.getLanguage() != language) {
                    Prefs.setLanguage(language)
                    withContext(Dispatchers.Main) {
                        // Drop values cached for the previous locale
                        LocaleCache.dateFormat = null
                        LocaleCache.dateTimeFormat = null
                        LocaleCache.dayFormat = null
                        LocaleCache.monthFormat = null
                        LocaleCache.yearFormat = null
                        LocaleCache.timeFormat = null
                        // Recreating the activity reloads its resources and formats for the new
                        // language.
                        instance.currentActivity?.recreate()
                    }
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    instance.progressDialog.dismissIfShowing()
                    // Passed as silent so no generic dialog appears; a pinning or unauthorized
                    // failure still gets its own handling, which runs later in onOperationFailed's
                    // own coroutine.
                    onOperationFailed(e, "setProfileLanguage", silent = true)
                    if (!silent) {
                        val activity = instance.currentActivity
                        // An offline device gets the offline toast; otherwise a generic error
                        // toast with a retry note.
                        if (!ApiClient.isNetworkAvailable()) {
                            activity?.let { Toasts.showOfflineError(it) }
                        } else {
                            instance.currentActivity?.let { Toasts.showError(
                                it,
                                localizedString(R.string.l_notification_smthGoingWrong, null),
                                localizedString(R.string.l_common_tryAgainNote, null)
                            ) }
                        }
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The same six cached formats are cleared in applyLanguage; a format added to LocaleCache
        // has to be cleared in both places.
        LocaleCache.dateFormat = null
        LocaleCache.dateTimeFormat = null
        LocaleCache.dayFormat = null
        LocaleCache.monthFormat = null
        LocaleCache.yearFormat = null
        LocaleCache.timeFormat = null
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Blocks a second logOut while one is in progress; reset by authInit and by a failed logout,
     * and left true after a logout that succeeds.
     */
    var isLoggingOut = false

    /**
     * Used as the host for dialogs and toasts; may be null, and the dialog helpers are passed that
     * null.
     */
    var currentActivity: ActivityBase? = null

    /** App activities between onStart and onStop; 0 means the app is in the background. */
    var startedActivityCount = 0

    /**
     * Assigned only in onCreate of the main process.
     */
    lateinit var crashHandler: CrashReporter

    var cleanerManager: CleanerManager? = null

    /**
     * Registered in onCreate as activity lifecycle callbacks, so it receives events from every
     * activity.
     */
    val webSocketManager = WebSocketManager

    val sslErrorLiveData = MutableLiveData(false)

    /**
     * The same LiveData object under a second name; a value set through either reaches observers
     * of both.
     */
    val errorLiveData = sslErrorLiveData

    /**
     * Set to true by showSubscriptionDialog to ask for the subscription screen and back to false
     * by resetAuthFlow; readers get it read-only through authStateFlowView.
     */
    private val _authStateFlow = MutableStateFlow(ConsumableEvent(false))
    val authStateFlowView = _authStateFlow.asStateFlow()

    /**
     * showSubscriptionDialog asks for the subscription screen only while this, the file and the
     * photo dialog flows all hold null content.
     */
    private val _pendingDialogFlow = MutableStateFlow(ConsumableEvent<Boolean?>(null))
    val pendingDialogFlowView = _pendingDialogFlow.asStateFlow()

    private val _fileDialogFlow = MutableStateFlow(ConsumableEvent<Boolean?>(null))
    val fileDialogFlowView = _fileDialogFlow.asStateFlow()

    private val _photoDialogFlow = MutableStateFlow(ConsumableEvent<Boolean?>(null))
    val photoDialogFlowView = _photoDialogFlow.asStateFlow()

    private val _subscriptionFlow = MutableStateFlow(ConsumableEvent<Boolean?>(null))
    val subscriptionFlowView = _subscriptionFlow.asStateFlow()

    /**
     * One slot shared by the whole app: code that shows a new dialog dismisses the one held here
     * first, so two dialogs never sit in it together.
     */
    var progressDialog: androidx.appcompat.app.AlertDialog? = null

    /** The application context under the app's theme, for colours read outside an activity. */
    val themeContext: Context by lazy { ContextThemeWrapper(this, R.style.AppTheme) }

    /** Screens that a tapped push asks NavActivity to open; each event is acted on once. */
    val flashbacksContent = MutableStateFlow(ConsumableEvent<FlashbacksInfo>(null))
    val seasonAlbumId = MutableStateFlow(ConsumableEvent<String>(null))
    val showPublicLinkEvent = MutableStateFlow(ConsumableEvent<String>(null))
    val showImportResultEvent = MutableStateFlow(ConsumableEvent<String>(null))

    /** A photos search query that the photos home screen runs once, on its search page. */
    val discoveryLaunchEvent = MutableStateFlow(ConsumableEvent<String>(null))

    /** A new push replaces any push navigation that is still waiting to be acted on. */
    fun preparePushNavigation() {
        flashbacksContent.value = ConsumableEvent(null)
        seasonAlbumId.value = ConsumableEvent(null)
        showPublicLinkEvent.value = ConsumableEvent(null)
        // discoveryLaunchEvent is not cleared here, so a pending search query outlives a new push.
        showImportResultEvent.value = ConsumableEvent(null)
    }

    var counter = 0

    override fun onCreate() {
        super.onCreate()

        // to avoid multiple initialization
        val packageName = packageName
        // On Android P and later the process name comes straight from the platform; earlier
        // releases look up this pid among running app processes.
        val currPid = Process.myPid()
        val name = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = manager.runningAppProcesses
            processes.firstOrNull { it.pid == currPid }?.processName
        } else {
            Application.getProcessName()
        }
        val isMainProcess = packageName == name
        // A secondary process, or one whose pid was not found so its name is null, skips all
        // set-up and leaves instance unset.
        if (!isMainProcess) return

        // Set before any step below, because the companion helpers and the libraries may reach the
        // app through instance.
        instance = this

        // The default FirebaseApp, for crash reports and push. On a device FirebaseInitProvider
        // has made it before this runs and it is returned as is; a host that creates content
        // providers only after Application.onCreate gets it here.
        FirebaseApp.initializeApp(this)

        registerActivityLifecycleCallbacks(webSocketManager)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O, and they must be made before a
            // notification is posted to them.
            NotificationHelper.createNotificationChannels(this)
        }

        // Gives RxJava a global handler for errors that no subscriber can take, instead of the
        // default handler, which ends the app.
        RxJavaPlugins.setErrorHandler(RxErrorConsumer(0))
        Logger.init(this, Logger.SystemLogController { _, _, _ -> true })
        Logger.setDebugMode(false)

        synchronized(ConnectionManager::class.java) {
            // Written and later read under the ConnectionManager class lock, the same lock that
            // prepareLibs uses to read it.
            ConnectionManager.appContext = this
        }

        val context = applicationContext
        // Makes and installs the crash reporter once per process and reuses the existing one on
        // any later call.
        crashHandler = synchronized(CrashReporter::class.java) {
            if (CrashReporter.instance == null) {
                CrashReporter.instance = CrashReporter(context)
                CrashReporter.instance!!.install(context)
            }
            CrashReporter.instance
        }
        val userAgent: String? = CommonUtils.getUserAgent()
        // Each of write, connect and read times out after 30000 ms, which is 30 seconds.
        val builder = OkHttpClient.Builder()
            .writeTimeout(30000L, TimeUnit.MILLISECONDS)
            .connectTimeout(30000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
        // The routing interceptor is added only when a user agent is known; without one the client
        // has no interceptor.
        if (userAgent != null) {
            builder.addInterceptor(RoutingInterceptor(userAgent, 0))
        }
        ApiClient.client = builder.build()
        UrlManager.refreshUrlsIfNeeded()
        // The battery receiver and its waiting thread are created only once; the thread runs at
        // the lowest priority so it does not compete with UI work.
        if (CommonUtils.batteryReceiver == null) {
            val batteryBroadcastReceiver = CommonUtils.BatteryReceiver()
            CommonUtils.batteryReceiver = batteryBroadcastReceiver
            CommonUtils.BatteryWaitThread(applicationContext).also {
                it.priority = Thread.MIN_PRIORITY
                it.start()
            }
        }

        val connectionContext = synchronized(ConnectionManager::class.java) {
            ConnectionManager.appContext
        }
        logInfo(
            "App",
            "Device> hasTelephony=" +
                connectionContext!!.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY),
            null
        )

        // Realm must be initialized before any Realm instance is opened.
        Realm.init(this)

        FileManager.initInstance(this)
        FileManager.manager

        PhotoManager.initInstance(
            this,
            PhotoManager.CompetitionMode.STANDALONE,
            "com.evsatro.NO_COMPETITOR_APP",
            true
        )

        // The scan and upload notification providers are attached before any scan or upload
        // starts, so their notifications use the app's own texts and channels.
        with(PhotoManager.timeline) {
            setScanNotificationProvider(PhotoScanProvider(this@App))
        }

        with(PhotoManager.upload) {
            setNotificationAdapter(PhotoUploadAdapter(this@App))

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PhotoScanProvider.createChannels(this)
            PhotoUploadAdapter.createChannels(this)
        }

        // copy changes only these three fields and keeps the rest of the current upload
        // configuration.
        PhotoManager.upload.configuration =
            PhotoManager.upload.configuration.copy(
                is3gUploadEnabled = true,
                minBatteryLevel = 0.3f,
                videoUploadPriority = 0.5f,
            )

        ContactManager.initInstance(
            this@App,
            ContactManager.CompetitionMode.STANDALONE,
            "com.evsatro.NO_COMPETITOR_APP",
            true,
            true
        )


        cleanerManager = CleanerManagerFactory.initAndGet(this)

        StorageState.appContext = this
        StorageState.helper = ExternalStorageHelper()

        if (Prefs.getToken() != null) {
            // A signed-in start takes the fast path of authInit, which prepares the libraries from
            // stored values before reaching the network.
            authInit(false)
        }

        val prefs = Prefs.preferences
        val launchDate = prefs.getLong("launch_date", 0)

        // A stored launch date of 0 means a first run, so the date is recorded and any old launch
        // count is removed.
        if (launchDate == 0L) {
            val currentDate = Calendar.getInstance().timeInMillis
            prefs.edit().putLong("launch_date", currentDate).apply()
            prefs.edit().remove("launch_count").apply()
        }

        // apply updates the in-memory preferences at once, so this read already sees the count
        // removed above; the first run stores 1 and the fifth stores 5.
        var launchCount = prefs.getInt("launch_count", 0)
        prefs.edit().putInt("launch_count", ++launchCount).apply()

        val crashlytics = FirebaseCrashlytics.getInstance()
        // Sends crash reports kept on the device from earlier runs.
        crashlytics.sendUnsentReports()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        logInfo("App", "onLowMemory", null)
        // Only logs the event and asks for garbage collection; no caches are released here.
        System.gc()
    }

    /**
     * Acts only while subscriptions are pending and the user is not marked as paid. ALWAYS shows
     * the screen, LOGIN only when isLogin is true, and DAILY when nothing was shown before or more
     * than 86,400,000 ms (24 hours) have passed. Last shown at 10:00 yesterday and now 11:00, the
     * gap is 25 hours, so it is shown and the time is stored.
     */
    private fun showSubscriptionIfNeeded(isLogin: Boolean) {
        if (isSubscriptionsPending) {
            val prefs = Prefs.preferences
            if (!prefs.getBoolean("user_is_paid", false)) {
                if (Prefs.getShowSubsFreq() == ShowSubsFreq.ALWAYS) {
                    showSubscriptionDialog(false)
                } else if (Prefs.getShowSubsFreq() == ShowSubsFreq.LOGIN && isLogin) {
                    showSubscriptionDialog(false)
                } else if (Prefs.getShowSubsFreq() == ShowSubsFreq.DAILY) {
                    val currentTimeMillis = System.currentTimeMillis()
                    if (prefs.getLong("subscriptions_last_shown_ms", 0L) == 0L ||
                        currentTimeMillis - prefs.getLong("subscriptions_last_shown_ms", 0L) > 86400000L
                    ) {
                        // The time is stored before showSubscriptionDialog runs, so the day counts
                        // as used even when that call changes nothing.
                        prefs.edit().putLong("subscriptions_last_shown_ms", currentTimeMillis).apply()
                        showSubscriptionDialog(false)
                    }
                }
            }
        }
    }

    private suspend fun fetchUserSettings() {
        UserSettingsManager.tryToFetchLinks()
        // The links come first, so the provisioner they name is used. Profile, settings and subscriptions are then
        // fetched one after another, each with the stored login and token.
        UserSettingsManager.tryToFetchUserInfo(Prefs.getToken(), Prefs.getUserId())
        UserSettingsManager.tryToFetchUserSettings(Prefs.getToken(), Prefs.getUserId())
        UserSettingsManager.tryToFetchProvisionerUserSettings(Prefs.getToken(), Prefs.getUserId())
    }

    /**
     * runBlocking keeps the calling thread, which is the main thread on both authInit paths, busy
     * until this block returns. Each library is prepared only when the base URL and token are not
     * blank and the user id is above 0; with a user id of 0 none is prepared, yet the cleaner
     * still is.
     */
    private fun prepareLibs() {
        runBlocking {
            val filesUrl = UrlProvider.getBaseUrl()
            val filesLogin = Prefs.getToken()
            val filesUserId = Prefs.getUserId()
            if (!filesUrl.isNullOrBlank() && !filesLogin.isNullOrBlank() && filesUserId != null && filesUserId > 0L) {
                val deviceContext = synchronized(ConnectionManager::class.java) {
                    ConnectionManager.appContext
                }
                // The device id is the platform's ANDROID_ID setting, read through the app context
                // stored in onCreate.
                val deviceId = Settings.Secure.getString(deviceContext!!.contentResolver, "android_id")
                FileManager.manager.prepareToWork(
                    filesUrl,
                    filesLogin,
                    filesUserId.toString(),
                    CommonUtils.getUserAgent(),
                    deviceId
                )
                FilesHelper.observeUploadStatus()
            }

            val contactsUrl = UrlProvider.getBaseUrl()
            val contactsLogin = Prefs.getToken()
            val contactsUserId = Prefs.getUserId()
            if (!contactsUrl.isNullOrBlank() && !contactsLogin.isNullOrBlank() &&
                contactsUserId != null && contactsUserId > 0L
            ) {
                val deviceContext = synchronized(ConnectionManager::class.java) {
                    ConnectionManager.appContext
                }
                val deviceId = Settings.Secure.getString(deviceContext!!.contentResolver, "android_id")
                ContactManager.prepareToWork(
                    contactsUrl,
                    contactsLogin,
                    contactsUserId.toString(),
                    CommonUtils.getUserAgent(),
                    deviceId
                )
                // Deferred: setAccountsEnabledByAccountType starts its work when called, and the
                // accounts it turns off exist only once the reload has saved them.
                ContactManager.blackList.reload()
                    .andThen(io.reactivex.Completable.defer {
                        ContactManager.blackList.setAccountsEnabledByAccountType(
                            false,
                            appContext.resources.getStringArray(R.array.prohibited_messengers_package_list).toList()
                        )
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(EmptyCompletableObserver())
            }

            var photosPrepared = false
            val photosUrl = UrlProvider.getBaseUrl()
            val photosLogin = Prefs.getToken()
            val photosUserId = Prefs.getUserId()
            if (!photosUrl.isNullOrBlank() && !photosLogin.isNullOrBlank() &&
                photosUserId != null && photosUserId > 0L
            ) {
                PhotoManager.prepareToWork(
                    photosUrl,
                    photosLogin,
                    photosUserId.toString(),
                    CommonUtils.getUserAgent()
                )
                PhotosHelper.onPhotoManagerReady()
                // The sync starts only after the photo library was prepared in this same call.
                photosPrepared = true
            }
            if (photosPrepared) {
                PhotosHelper.startSync()
            }
            CleanerHelper.prepareCleaner()
        }
    }

    fun authInit(showDialog: Boolean) {
        // Cleared so a logOut that ran earlier does not block the next one.
        isLoggingOut = false
        GlobalScope.launch(Dispatchers.Main.immediate) {
            // The fast path applies only when showDialog is false and a token is stored; a call
            // with showDialog false but no token takes the other path.
            if (!showDialog && Prefs.getToken() != null) {
                prepareLibs()
                // The first check uses the preferences already stored; the one after
                // fetchUserSettings may see values the server has just changed, and it only
                // changes the flow if its content is false again by then.
                showSubscriptionIfNeeded(showDialog)
                withContext(Dispatchers.IO) {
                    ConnectionManager.initConnectionSafely()
                    fetchUserSettings()
                    showSubscriptionIfNeeded(showDialog)
                    // Brings the file cache in line with deleted files and resets photos whose
                    // upload failed for good, once the connection is open.
                    FileManager.cache.synchronizeCacheFilesWithDeleted()
                    PhotoManager.upload.resetPermanentErroneousPhotos()
                }
            } else {
                // On this path the connection comes first and the settings are fetched before the
                // libraries are prepared. The steps suspend the main-thread coroutine rather than
                // block the thread: applying the fetched language switches to the main thread.
                run {
                    withContext(Dispatchers.IO) { ConnectionManager.initConnectionSafely() }
                    // This job belongs to a new scope, so the steps below go on without waiting
                    // for the language update. With no stored language yet there
                    // is none to apply; the user settings fetched next bring the profile's.
                    CoroutineScope(Dispatchers.IO).launch {
                        Prefs.getLanguage()?.let { applyLanguage(it, true, true) }
                    }
                    fetchUserSettings()
                    showSubscriptionIfNeeded(showDialog)
                    prepareLibs()
                }
            }
        }
    }

    fun logOut() {
        // All of this runs on the main thread, so the check and set of isLoggingOut cannot
        // interleave with another logOut.
        GlobalScope.launch(Dispatchers.Main) {
            logInfo("App", "start logging out", null)
            try {
                if (isLoggingOut) return@launch
                isLoggingOut = true

                progressDialog.dismissIfShowing()
                progressDialog = null

                val activity = currentActivity
                progressDialog = Dialogs.showProgressDialog(
                    activity,
                    activity?.getString(R.string.l_notification_loggingOut),
                    true
                )

                withContext(Dispatchers.IO) {
                    // Closing the connection can block, so it runs on the IO dispatcher while the
                    // logging-out dialog stays on screen.
                    ConnectionManager.ConnectionLifecycle.destroyConnection()
                    logInfo("App", "connection destroyed", null)
                }

                progressDialog.dismissIfShowing()
                progressDialog = null

                // Puts the subscription flow back to false before leaving the signed-in screens.
                resetAuthFlow()

                val current = currentActivity
                // When no activity is resumed, the process is ended instead of opening the login
                // screen.
                if (current == null || !current.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    logInfo("App", "App is not in foreground, exit", null)
                    exitProcess(0)
                } else {
                    val intent = Intent(currentActivity, LoginActivity::class.java)
                    // NEW_TASK with CLEAR_TASK clears the existing task, so no signed-in screen
                    // stays reachable with Back.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    currentActivity!!.startActivity(intent)
                    currentActivity!!.finish()
                    // Zero for both animations makes the switch to the login screen happen without
                    // a transition.
                    currentActivity!!.overridePendingTransition(0, 0)
                }
            } catch (t: Throwable) {
                progressDialog.dismissIfShowing()
                progressDialog = null
                // Cleared so a later logOut can try again; the error is then shown as a dialog,
                // because silent is false.
                isLoggingOut = false
                onOperationFailed(t, "Logging out", null, false)
            }
        }
    }

    fun resetAuthFlow() {
        _authStateFlow.value = ConsumableEvent(false)
    }

    fun showSubscriptionDialog(isForced: Boolean) {
        // Nothing happens while any of the pending, photo or file dialog flows holds content, even
        // when isForced is true.
        if (_pendingDialogFlow.value.content == null &&
            _photoDialogFlow.value.content == null &&
            _fileDialogFlow.value.content == null) {
            // isForced skips only the check that the flow is currently false; without it, a flow
            // already at true is left as it is.
            if (isForced || _authStateFlow.value.content == false) {
                _authStateFlow.value = ConsumableEvent(true)
            }
        }
    }


}
