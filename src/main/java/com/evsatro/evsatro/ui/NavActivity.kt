/*
 * Hosts the app's main tab navigation. It inflates the navigation graph with the last opened tab
 * as its start destination and binds the bottom bar to the activity's NavController. Tab switches
 * go through selectTab, which posts a NavSelectTask to the bottom bar. Moves inside a tab go
 * through navigateToNestedDest, which uses the nested controller of the current primary fragment
 * and first clears the view model's pending request state. On first creation it runs startup work,
 * then collects app-wide event flows that open dialogs, tabs, shared albums or a web view, while
 * start and stop toggle the lock view.
 */
package com.evsatro.evsatro.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navOptions
import androidx.navigation.ui.setupWithNavController
import app.callbacks.InjectableActivity
import app.callbacks.NavActivityDestinationListener
import app.callbacks.NavSelectTask
import app.callbacks.UiState
import com.evsatro.evsatro.analytics.AnalyticsTracker
import app.ui.shared.ConsumableEvent
import app.navargs.WebViewFragmentArgs
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.createShareIntent
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.tool.resolveTemplate
import com.evsatro.evsatro.ui.utils.collectLatestWhenStarted
import com.evsatro.evsatro.ui.utils.dismissIfShowing
import com.evsatro.evsatro.ui.utils.ensureSessionOrRedirect
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.evsatro.evsatro.ui.utils.isDarkTheme
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.websocket.WebSocketManager
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikefiles.core.FileManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.telkomsigma.mobilecloudbisnis.R
import java.io.IOException
import notifications.PushManager

class NavActivity : InjectableActivity() {

    internal val viewModel: NavActivityVM by viewModels()
    /**
     * Assigned in onCreate; onResume and onPause rely on it, so they may only run after onCreate
     * has set the graph.
     */
    internal lateinit var controller: NavController

    override fun hideLockView() {
        findViewById<View>(R.id.lock_view)?.setVisibleOrGone(false)
    }

    /**
     * Catches only https VIEW intents with a path segment exactly equal to "links" (for example
     * /s/links/abc, but not /mylinks/abc) when no token is stored. Every other intent is parsed
     * later.
     */
    override fun handleIntent(intent: Intent) {
        logVerbose("NavActivity", "parse intent i = $intent")
        if(intent.action == Intent.ACTION_VIEW) {
            val uri = intent.data
            if (uri != null && uri.scheme == "https") {
                val segments = uri.pathSegments
                if(segments.isNotEmpty() && segments.contains("links")) {
                    val token = Prefs.getToken()
                    if(token.isNullOrBlank()) {
                        // Without a session the shared link is opened outside the app
                        val linkIntent = Intent(Intent.ACTION_VIEW, uri)
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Finishing the task before relaunching leaves no empty tab screen behind,
                        // and the return keeps parseIntentBody from running for this link.
                        finishAndRemoveTask()
                        startActivity(createShareIntent(this, linkIntent))
                        return
                    }
                }
            }
        }

        // Parsing waits until the lifecycle is at least STARTED, so it runs after onCreate has set
        // up the controller and graph even when handleIntent is called earlier.
        lifecycleScope.launchWhenStarted { parseIntentBody(intent) }
    }

    /**
     * One listener instance is kept so the add in onResume and the remove in onPause act on the
     * same object; a new instance each time would leave the old one registered.
     */
    private val destinationListener = NavActivityDestinationListener(this)

    override fun onResume() {
        super.onResume()
        controller.addOnDestinationChangedListener(destinationListener)
    }

    override fun onPause() {
        controller.removeOnDestinationChangedListener(destinationListener)
        super.onPause()
    }

    fun openMore() {
        // The stored value is a tab index, not an id. If More (index 5) is already the open tab,
        // it moves within that tab's own controller; otherwise it switches tabs and passes the
        // action as the destination to open.
        if (Prefs.getLastOpenedFragment() == tabIndexForFragment(R.id.fragment_more)) {
            navigateToNestedDest(
                R.id.action_to_more_home,
                R.id.fragment_more_home
            )
        } else {
            selectTab(
                R.id.fragment_more,
                R.id.action_to_more_home,
                null
            )
        }
    }

    fun openPhotos() {
        // Same rule as openMore, with Photos at index 1, which is also the index
        // tabIndexForFragment gives any unknown id.
        if (Prefs.getLastOpenedFragment() == tabIndexForFragment(R.id.fragment_photos)) {
            navigateToNestedDest(
                R.id.action_to_photos_home,
                R.id.fragment_photos_home
            )
        } else {
            selectTab(
                R.id.fragment_photos,
                R.id.action_to_photos_home,
                null
            )
        }
    }

    fun selectTab(tabId: Int, dstId: Int, args: Bundle? = null) {
        logInfo("CL-18267", "selectTab tabId = $tabId", null)
        // Posting defers the selection to the bar's message queue, so it runs after the current
        // layout pass. If the bar is missing, the call does nothing.
        findViewById<BottomNavigationView>(R.id.bottom_nav_view)?.post(
            NavSelectTask(this, tabId, dstId, args)
        )
    }

    fun navigateToNestedDest(
        actionId: Int,
        destId: Int = -1,
        bundle: Bundle? = null
    ) {
        try {
            // Clearing the pending count and saved state first means a destination queued by an
            // earlier selectTab cannot replay over this navigation.
            viewModel.pendingRequestCount = 0
            viewModel.savedState = null
            val navOptions = navOptions {
                anim {
                    enter = R.anim.no_anim
                    exit = R.anim.no_anim
                    @Suppress("IncorrectActionAnim")
                    popEnter = R.anim.no_anim
                    @Suppress("IncorrectActionAnim")
                    popExit = R.anim.no_anim
                }
                // Along with the no-animation transitions, single-top keeps repeated calls from
                // stacking copies of the same destination.
                launchSingleTop = true
            }
            val primaryFragment = getCurrentPrimaryFragment(supportFragmentManager)
            // Only a primary fragment whose root view is a FragmentContainerView counts as a
            // nested host; any other fragment makes this call a no-op.
            val fragmentContainerView = primaryFragment?.view as? FragmentContainerView
            if (fragmentContainerView != null) {
                // This local controller belongs to the tab's nested host and shadows the
                // activity-level controller field.
                val controller = fragmentContainerView.findNavController()
                // Navigation is skipped when the nested controller already sits on the action id
                // or the target id. With the default destId of -1, only the action id check can
                // match.
                if (controller.currentDestination?.id != actionId && controller.currentDestination?.id != destId)
                    controller.navigate(actionId, bundle, navOptions)
            }
        } catch (e: Throwable) {
            // Any failure, such as an action not reachable from the tab's current destination, is
            // logged and swallowed, so callers get no signal.
            logError("NavActivity", "Can't navigate to nested destination, probably wrong tab selected", null)
        }
    }

    /** Drops a nested destination that selectTab queued, with its saved arguments. */
    fun resetNavigation() {
        viewModel.pendingRequestCount = 0
        viewModel.savedState = null
    }

    companion object {
        const val unsetValue = 0

        /**
         * Maps tab fragment ids to the indices 1 to 5 that Prefs stores. The when in onCreate is
         * the inverse, so both tables must change together.
         */
        fun tabIndexForFragment(id: Int): Int {
            return when (id) {
                R.id.fragment_cleaning -> 3
                R.id.fragment_files -> 4
                R.id.fragment_contacts -> 2
                R.id.fragment_more -> 5
                else -> 1 // fragment_photos
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs only for action-less launches, and before super.onCreate.
        if (intent.action == null) ensureSessionOrRedirect()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)
        // The soft keyboard neither resizes nor pans the layout, so the bottom bar stays in place.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        // The hard cast throws if the container holds anything but a NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        controller = navHostFragment.navController
        controller.graph = controller.navInflater.inflate(R.navigation.navigation_main).apply {
            // For example, a stored index of 4 starts on fragment_files, while 0, 1 or an unknown
            // value falls back to fragment_photos.
            val startDestination = when (Prefs.getLastOpenedFragment()) {
                2 -> R.id.fragment_contacts
                3 -> R.id.fragment_cleaning
                4 -> R.id.fragment_files
                5 -> R.id.fragment_more
                else -> R.id.fragment_photos
            }
            setStartDestination(startDestination)
        }
        findViewById<BottomNavigationView>(R.id.bottom_nav_view)
            .setupWithNavController(controller)

        findViewById<BottomNavigationView>(R.id.bottom_nav_view)
            .apply {
                // Sets the highlighted item to the chosen start destination so the bar and graph
                // agree on the first frame.
                selectedItemId = controller.graph.startDestinationId
                setOnItemReselectedListener {
                    // Reselection is matched by item title. More, or any title not listed, posts
                    // ErrorState.
                    val tab = when (it.title) {
                        getString(R.string.a_nav_photos) -> UiState.EmptyState
                        getString(R.string.a_nav_contacts) -> UiState.ClosedState
                        getString(R.string.a_nav_cleaning) -> UiState.HiddenState
                        getString(R.string.l_nav_files) -> UiState.LoadingState
                        else -> UiState.ErrorState
                    }
                    viewModel.postReselectedTab(tab)
                }
            }
        // Tab selection from the reminder extras and the startup work run on first creation only,
        // not after recreation with saved state.
        if (savedInstanceState == null) {
            // A backup reminder from BackupNotificationReceiver opens the settings screen or the
            // contacts tab.
            if (intent.getBooleanExtra("extra_settings", false)) {
                selectTab(R.id.fragment_more, R.id.fragment_more_settings, null)
            } else if (intent.getBooleanExtra("extra_contacts", false)) {
                selectTab(R.id.fragment_contacts, R.id.fragment_contacts_home, null)
            }
            PushManager.getInstance().refreshRegistration(this)
            try {
                // A cache cleanup IOException is reported through App.onOperationFailed and does
                // not stop startup.
                FileManager.deleteOldCacheFiles()
            } catch (e: IOException) {
                App.onOperationFailed(e, "deleteOldCacheFiles")
            }
            ContactManager.plannedBackupProcessor.checkNeedBackup()

            val session = Prefs.getToken()
            if (!session.isNullOrBlank()) {
                val webSocketManager = App.instance.webSocketManager
                logInfo("WebSocketMgr", "Initializing web-socket manager", null)
                // Reconnecting is enabled even when no activity is started yet; connect runs only
                // while one is.
                WebSocketManager.reconnectEnabled = true
                if (WebSocketManager.startedActivityCount > 0) {
                    webSocketManager.connect()
                }
            }
        }
        // Consumable events are handled once. When one is true and showLoading is set, the main
        // controller opens the subscriptions web view, and isControllerReady is set only after
        // that navigate call returns.
        collectLatestWhenStarted(App.instance.authStateFlowView) { event ->
            if (event.getContentIfNotHandled() == true) {
                if (viewModel.showLoading) {
                    val preferences = Prefs.preferences
                    val url = resolveTemplate(preferences.getString("subscriptions_url", null)!!)
                    val auth = preferences.getBoolean("subscriptions_auth_by_cookie", true)
                    controller.navigate(
                        R.id.fragment_web_view,
                        WebViewFragmentArgs(
                            url = url,
                            authByCookie = auth,
                            title = getString(R.string.a_subscriptions_section),
                            alwaysLightTheme = true
                        ).toBundle()
                    )
                    viewModel.isControllerReady = true
                }
            }
        }
        // These four dialog flows all end in the same forced subscription offer.
        collectLatestWhenStarted(App.instance.pendingDialogFlowView) { showDialogOrToast(it) }
        collectLatestWhenStarted(App.instance.fileDialogFlowView) { showDialogOrToast(it) }
        collectLatestWhenStarted(App.instance.photoDialogFlowView) { showDialogOrToast(it) }
        collectLatestWhenStarted(App.instance.subscriptionFlowView) { showDialogOrToast(it) }
        collectLatestWhenStarted(viewModel.linkResultFlow) { handleAlbumSelection(this, it) }
        // Flashbacks that a push hands over (MainActivity) open here.
        lifecycleScope.launchWhenCreated { collectFlashbackIdsWhenStarted(this@NavActivity, App.instance.flashbacksContent) }
        // A shared link that a push hands over (MainActivity) opens as the link intent's does.
        collectLatestWhenStarted(App.instance.showPublicLinkEvent) { event ->
            event.getContentIfNotHandled()?.let { shareId -> viewModel.fetchAndOpenSharedAlbum(this, shareId, null, true) }
        }
        // An import result that a push hands over (MainActivity) opens its folder in the Files tab.
        collectLatestWhenStarted(App.instance.showImportResultEvent) { event ->
            event.getContentIfNotHandled()?.let { path ->
                viewModel.currentPath.value = path.ifEmpty { "/" }
                selectTab(R.id.fragment_files, 0)
            }
        }
        // Both branches differ only in the boolean, so the property records whether the dark theme
        // is active on each creation.
        val colorTheme = when {
            isDarkTheme() -> CommonUtils.boolToString(true)
            else -> CommonUtils.boolToString(false)
        }
        AnalyticsTracker.setUserProperty("s_color_theme", colorTheme)
    }

    /**
     * A dialog flow that turns true asks for the subscription offer now; it is forced, since the
     * flow's own dialog has been dealt with.
     */
    private fun showDialogOrToast(event: ConsumableEvent<Boolean?>) {
        if (event.getContentIfNotHandled() == true) App.instance.showSubscriptionDialog(true)
    }

    override fun onDestroy() {
        // The shared progress dialog and any queued toasts are cleared so they do not outlive this
        // activity.
        App.instance.progressDialog.dismissIfShowing()
        Toasts.pendingToasts.clear()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // The lock view shows on start when isLockRequired holds, and on stop when
        // shouldLockOnStop returns true, so it already covers the content when the app returns.
        findViewById<View>(R.id.lock_view).setVisibleOrGone(isLockRequired)
    }

    override fun onStop() {
        super.onStop()
        findViewById<View>(R.id.lock_view).setVisibleOrGone(shouldLockOnStop())
    }

}
