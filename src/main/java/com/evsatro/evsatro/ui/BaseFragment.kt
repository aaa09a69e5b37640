/*
 * Provides the shared base for screens hosted under a BaseNavFragment, driving the activity's
 * toolbar, app bar, bottom navigation bar, action mode bar and window insets, plus permission
 * requests and error reporting. In the lifecycle, onAttach registers an optional back handler and
 * measures actionBarSize. onCreateView ends any action mode and passes this screen's bottom-nav
 * preference to the nav fragment, and onViewCreated and onStart build the toolbar once per start.
 * onResume applies the window mode, toolbar height and bottom bar, then settles any pending
 * permission action. The enclosing BaseNavFragment holds the shared state (actionMode, titleView,
 * bottomNavVisible, bottomNavHidden), which every screen reaches through getFindNavFragment.
 */
package com.evsatro.evsatro.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.callbacks.PermissionResultHandler
import app.callbacks.ToolbarActionModeCallback
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.ApiClient
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.hasAllContactsPermissions
import com.evsatro.evsatro.tool.hasStoragePermission
import com.evsatro.evsatro.tool.statusBarHeight
import com.evsatro.evsatro.ui.utils.dismissIfShowing
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.telkomsigma.mobilecloudbisnis.R
import java.net.UnknownHostException
import kotlinx.coroutines.launch
import systemui.SystemUiReset

abstract class BaseFragment : Fragment() {

    companion object {
        /**
         * Shared by all instances: set from the theme in onAttach only while it is still 0, then
         * used by onResume as the toolbar height whenever the toolbar is not hidden.
         */
        var actionBarSize: Int = 0

        @JvmStatic
        fun navigateOnceSafely(from: BaseFragment, destinationId: Int) {
            // Waits until the fragment is resumed, then navigates only if a current destination
            // exists and differs from the target, so a repeated call for the same destination
            // pushes it once.
            from.lifecycleScope.launchWhenResumed {
                val controller = from.findNavController()
                val current = controller.currentDestination
                if (current != null && current.id != destinationId) {
                    controller.navigate(destinationId, null, null)
                }
            }
        }

        fun setBottomNavVisible(fragment: BaseFragment, animated: Boolean = false) {
            // A delay of 0 applies the change right away, still subject to the checks in
            // setBottomNavVisibleDelayed.
            fragment.setBottomNavVisibleDelayed(0, animated)
        }

        fun applyBottomNavVisibility(
            fragment: BaseFragment,
            animated: Boolean,
            bottomSheetBehavior: BottomNavigationBehavior<View>,
        ) {
            // The app bar is expanded first so the toolbar comes back together with the bottom
            // bar.
            val appBarLayout = fragment.appbarLayout
            appBarLayout?.setExpanded(true, animated)
            if (animated) {
                BottomNavigationBehavior.slideBar(bottomSheetBehavior, fragment.bottomNavView, true)
            } else {
                val bottomNavView = fragment.bottomNavView
                // The running animator is cancelled and its listeners are dropped before the state
                // is reset, so a late animation callback cannot move the bar off screen again.
                // Offset 0 and translationY 0 leave the bar fully on screen.
                bottomSheetBehavior.animator?.cancel()
                bottomSheetBehavior.animator?.removeAllListeners()
                bottomSheetBehavior.notifyOffsetChanged(0f)
                bottomSheetBehavior.visible = true
                bottomNavView?.setVisibleOrGone(true)
                bottomNavView?.translationY = 0f
                bottomNavView?.invalidate()
            }
        }

        @JvmStatic
        fun showMessage(fragment: BaseFragment, resId: Int) {
            // Passes onlyShowOnce as true.
            fragment.showErrorDialog(fragment.getString(resId), true)
        }
    }

    /**
     * Emptied by clearCache in onDestroyView, so entries last no longer than the fragment's view.
     */
    private val cache = mutableMapOf<Any, Any>()
    /**
     * Lazily takes the runtime subclass's simple name, so each screen gets its own tag.
     */
    val TAG by lazy { javaClass.simpleName }

    /**
     * If this is non-null at onAttach, back presses go to it through a callback tied to this
     * fragment's lifecycle, in place of the default back handling. Its return value is ignored.
     */
    open val backPressHandler: (() -> Any?)? = null
    /**
     * Runs when a pending permission action cannot run on return to onResume, and when the
     * permission settings dialog is dismissed.
     */
    open val onResumeAction: (() -> Unit)? = null
    open val showsToolbar: Boolean = true
    open val hasDivider: Boolean = true
    /** Shows (true) or hides (false) the toolbar's back button; null keeps the layout's own. */
    open val showsBackButton: Boolean? = null
    open val toolbarLayoutRes: Int = R.layout.toolbar_title
    open val actionModeLayoutRes: Int = R.layout.action_mode
    /**
     * A value of 0 falls back to Fragment's default onCreateView.
     */
    open val stubLayoutRes: Int = R.layout.fragment_stub

    /**
     * Read from the "clear_back_stack" argument.
     */
    internal val clearBackStack: Boolean by lazy {
        // Read on first access only. A missing argument gives false.
        arguments?.getBoolean("clear_back_stack", false) ?: false
    }

    /**
     * Returns this fragment itself if it is a BaseNavFragment, otherwise the nearest
     * BaseNavFragment among its parents, or null. The result is not cached, so each caller walks
     * the chain again.
     */
    open fun getFindNavFragment(): BaseNavFragment? {
        if (this is BaseNavFragment) return this
        var target: Fragment? = parentFragment
        while (target != null) {
            if (target is BaseNavFragment) return target
            target = target.parentFragment
        }
        return null
    }

    /**
     * Null when there is no nav fragment. True means this screen wants the bottom bar shown.
     */
    open val navStateFlag: Boolean? get() = getFindNavFragment()?.bottomNavVisible

    /**
     * Registered in a property initializer, so registration happens before the fragment is
     * created, as registerForActivityResult requires. Results go to PermissionResultHandler.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        PermissionResultHandler(this),
    )
    /**
     * Holds the callback from requestPermissions until it can run. The two flags below choose
     * which permission check onResume makes before it runs the callback.
     */
    var pendingPermissionAction: (() -> Unit)? = null
    var pendingFullscreenCallback = false
    var pendingPlainCallback = false

    // region Toolbar & BottomNav helpers

    val hostActivity: FragmentActivity?
        get() = activity ?: App.instance.currentActivity

    /**
     * Looked up on every access. bottomNavView and appbarLayout, by contrast, are lazy and keep
     * their first result, even a null one.
     */
    val toolbar: MaterialToolbar? get() = hostActivity?.findViewById(R.id.toolbar)

    /**
     * Reset in onStop, so the next onStart rebuilds the toolbar contents, which another screen may
     * have replaced.
     */
    private var toolbarInitialized = false

    /**
     * Null if the bottom bar is missing or its behavior is of another type.
     */
    @Suppress("UNCHECKED_CAST")
    val bottomNavBehavior: BottomNavigationBehavior<View>? by lazy {
        (bottomNavView?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? BottomNavigationBehavior<View>
    }

    val bottomNavView: BottomNavigationView? by lazy {
        hostActivity?.findViewById(R.id.bottom_nav_view)
    }

    val appbarLayout: AppBarLayout? by lazy {
        hostActivity?.findViewById(R.id.app_bar_layout)
    }

    private var bottomNavHeight = 0
    /**
     * A view that has not been laid out reports height 0, so the lookup repeats until a non-zero
     * height is stored. After that the stored value is never refreshed. getAppBarHeight and
     * getContentHeight work the same way.
     */
    val getBottomNavHeight: Int
        get() {
            if (bottomNavHeight == 0) {
                bottomNavHeight = bottomNavView?.height ?: 0
            }
            return bottomNavHeight
        }

    private var appBarHeight = 0
    val getAppBarHeight: Int
        get() {
            if (appBarHeight == 0) {
                appBarHeight = appbarLayout?.height ?: 0
            }
            return appBarHeight
        }

    private var contentHeight = 0
    val getContentHeight: Int
        get() {
            if (contentHeight == 0) {
                contentHeight = getFindNavFragment()?.view?.height ?: 0
            }
            return contentHeight
        }

    /**
     * When true, onResume collapses the toolbar height to 0 and setupToolbarOnce skips building
     * it.
     */
    open val isToolbarHidden: Boolean = false
    /**
     * Chooses the edge-to-edge window branch in onResume.
     */
    open val isFullscreen: Boolean = false

    // endregion

    // region Lifecycle

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Checked once at attach time, so a subclass's handler must already be set when onAttach
        // runs.
        if (backPressHandler != null) {
            val callback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    backPressHandler?.invoke()
                }
            }
            hostActivity?.onBackPressedDispatcher?.addCallback(this, callback)
        }

        if (actionBarSize == 0) {
            val value = TypedValue()
            // hostActivity!! throws if no activity can be found.
            if (hostActivity!!.theme.resolveAttribute(com.evsatro.cloudikefiles.R.attr.actionBarSize, value, true)) {
                // Converts the resolved dimension to pixels for the current display density.
                actionBarSize = TypedValue.complexToDimensionPixelSize(
                    value.data, resources.displayMetrics
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        // Closes any action mode left open by the previous screen.
        setActionMode(false)
        // Hidden is set to the inverse of the preference, and the layout is updated from the
        // parent fragment's view. requireParentFragment throws if there is no parent fragment.
        navStateFlag?.let {
            getFindNavFragment()?.bottomNavHidden = !it
            getFindNavFragment()?.updateNavLayout(requireParentFragment().requireView())
        }
        // Inflating with a null root ignores the layout params declared on the stub's root.
        return if (stubLayoutRes != 0) inflater.inflate(stubLayoutRes, null)
        else super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With ADJUST_NOTHING, the soft keyboard neither resizes nor pans the window.
        hostActivity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // onStart calls this as well. The toolbarInitialized flag makes the second call a no-op.
        setupToolbarOnce()
        onViewReady(view, savedInstanceState)
    }

    /**
     * Hook for subclasses, called after the input mode and toolbar are set up.
     */
    open fun onViewReady(view: View, savedInstanceState: Bundle?) {}

    override fun onResume() {
        super.onResume()
        // Fullscreen: content draws behind the system bars, which become transparent. In a
        // NavActivity the coordinator stops applying insets, and the toasts layout moves up by
        // statusBarHeight.
        if (isFullscreen) {
            hostActivity?.let { activity ->
                WindowCompat.setDecorFitsSystemWindows(activity.window, false)
                with(activity) {
                    @Suppress("DEPRECATION")
                    window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                    if (this is NavActivity) {
                        findViewById<View>(R.id.coordinator_layout)?.fitsSystemWindows = false
                        findViewById<View>(R.id.toasts_layout)
                            ?.translationY = -statusBarHeight.toFloat()
                    }
                    window?.statusBarColor = Color.TRANSPARENT
                    window?.navigationBarColor = Color.TRANSPARENT
                }
            }
        } else {
            // Reverses the fullscreen branch: insets are applied again, toasts return to offset 0,
            // SystemUiReset.restore runs, and the navigation bar takes the nav_bar color.
            hostActivity?.let { activity ->
                WindowCompat.setDecorFitsSystemWindows(activity.window, true)
                activity.apply {
                    if (activity is NavActivity) {
                        findViewById<View>(R.id.coordinator_layout)?.fitsSystemWindows = true
                        findViewById<View>(R.id.toasts_layout)?.translationY = 0f
                    }
                    SystemUiReset.restore(window)
                    window?.navigationBarColor = activity.getColor(R.color.nav_bar)
                }
            }
        }
        // Publishes this screen's preference on every resume, so returning to the screen restores
        // its bottom-bar state.
        getFindNavFragment()?.bottomNavVisible = navStateFlag
        val params = toolbar?.layoutParams
        if (params != null) {
            params.height = if (isToolbarHidden) 0 else actionBarSize
        }
        // Assigning the layout params back makes the toolbar take its new height.
        toolbar?.layoutParams = params
        // Can only reveal the bar, never hide it.
        setBottomNavVisible(this, false)
        // Example: pendingPlainCallback is true and the contacts permissions are now granted, so
        // the action runs and is cleared. If a flag is set but the permission is still denied,
        // onResumeAction runs and the action stays pending. Both flags are reset in every case.
        pendingPermissionAction?.let {
            when {
                (pendingFullscreenCallback && hasStoragePermission()) ||
                        (pendingPlainCallback && hasAllContactsPermissions()) -> {
                    it.invoke()
                    pendingPermissionAction = null
                }

                pendingFullscreenCallback || pendingPlainCallback -> onResumeAction?.invoke()
            }
            pendingFullscreenCallback = false
            pendingPlainCallback = false
        }
    }

    open fun clearCache() {
        cache.clear()
    }

    override fun onStart() {
        // Runs before super.onStart, so the toolbar is rebuilt on each return from stopped.
        setupToolbarOnce()
        super.onStart()
    }

    fun setupToolbarOnce() {
        if (!toolbarInitialized) {
            // Set before building, so a missing toolbar is not retried until after onStop.
            toolbarInitialized = true
            if (!isToolbarHidden && showsToolbar) {
                setupToolbar(toolbarLayoutRes)?.let { toolbar: MaterialToolbar ->
                    showsBackButton?.let { toolbar.findViewById<View>(R.id.toolbar_back)?.setVisibleOrGone(it) }
                    onToolbarReady(toolbar)
                }
            }
        }
    }

    /**
     * Called only when a toolbar was found and built.
     */
    open fun onToolbarReady(toolbar: MaterialToolbar) {}

    override fun onStop() {
        toolbarInitialized = false
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the cache after super.onDestroyView.
        clearCache()
    }

    // endregion

    // region Navigation

    fun navigateBackSafely() {
        // The pop waits while the fragment is paused. lifecycleScope cancels the wait if the
        // fragment is destroyed.
        lifecycleScope.launchWhenResumed {
            findNavController().popBackStack()
        }
    }

    // endregion

    // region Action mode

    open fun onActionModeStarted() {}
    open fun onActionModeDismissed() {}

    /**
     * True only while the fragment is attached and its nav fragment holds an action mode.
     */
    val hasActionMode: Boolean get() = isAdded && getFindNavFragment()?.actionMode != null

    fun setActionMode(enabled: Boolean) {
        if (enabled) {
            getFindNavFragment()?.let { navFragment ->
                val activity = navFragment.activity as? NavActivity
                // If the activity is not a NavActivity, actionMode becomes null and the setup
                // below still runs.
                navFragment.actionMode = activity?.delegate?.startSupportActionMode(
                    ToolbarActionModeCallback(navFragment) {
                        onActionModeDismissed()
                    }
                )

                // The nav fragment keeps titleView so updateActionModeTitle can reach it later.
                val view = navFragment.layoutInflater.inflate(actionModeLayoutRes, null).apply {
                    navFragment.titleView = findViewById<TextView>(R.id.action_mode_title)
                }
                navFragment.actionMode?.setCustomView(view)

                val actionBar = navFragment.activity?.window?.decorView?.findViewById<View>(
                    com.evsatro.cloudikefiles.R.id.action_mode_bar
                )
                actionBar?.setBackgroundResource(
                    if (hasDivider) R.drawable.action_bar_bg
                    else R.drawable.action_bar_no_divider_bg
                )

                navFragment.bottomNavBehavior?.let { behavior ->
                    val bottomNavView = navFragment.bottomNavView
                    behavior.animator?.cancel()
                    behavior.animator?.removeAllListeners()
                    bottomNavView?.setVisibleOrGone(false)
                    // Marking the bar not visible lets setBottomNavVisibleDelayed reveal it again
                    // later, since it acts only when visible is false.
                    behavior.visible = false
                }

                // Hide toolbar contents
                navFragment.toolbar?.let { toolbar ->
                    toolbar.children.forEach { it.visibility = View.INVISIBLE }
                    (toolbar.layoutParams as AppBarLayout.LayoutParams).apply {
                        // The cast throws unless the toolbar's parent is an AppBarLayout. Setting
                        // the flags to 0 stops the app bar from scrolling away during action mode.
                        scrollFlags = 0
                    }
                }

                navFragment.appbarLayout?.setExpanded(true, false)
                // Pin FAB to the bottom
                navFragment.activity?.findViewById<FloatingActionButton>(R.id.floating_action_button)
                    ?.let { fab ->
                        (fab.layoutParams as? CoordinatorLayout.LayoutParams)?.let { lp ->
                            lp.gravity = Gravity.BOTTOM
                        }
                    }
            }

            // Runs even when no nav fragment is found.
            onActionModeStarted()
        } else {
            getFindNavFragment()?.let { navFragment ->
                with(navFragment) {
                    // Only finishes the mode. The toolbar children's visibility and scroll flags
                    // are not restored here.
                    actionMode?.finish()
                }
            }
        }
    }

    fun updateActionModeTitle(selectedCount: Int) {
        // Example: selectedCount 3 picks the plural form for 3 and formats 3 into it.
        getFindNavFragment()?.titleView?.text =
            resources.getQuantityString(R.plurals.l_common_selected, selectedCount, selectedCount)
        // Invalidating makes the action mode refresh its menu for the new count.
        getFindNavFragment()?.let { it.actionMode?.invalidate() }
    }

    // endregion

    // region BottomNav visibility

    fun setBottomNavVisibleDelayed(delay: Long, animated: Boolean) {
        // Checks are made at call time. A posted runnable applies the change after the delay
        // without checking again, for example 300 ms later even if action mode has started in
        // between.
        if (navStateFlag == true && !hasActionMode) {
            bottomNavBehavior?.let { behavior ->
                if (!behavior.visible) {
                    if (delay > 0) {
                        bottomNavView?.postDelayed({
                            applyBottomNavVisibility(this, animated, behavior)
                        }, delay)
                    } else {
                        applyBottomNavVisibility(this, animated, behavior)
                    }
                }
            }
        }
    }

    fun setupToolbar(toolbarView: Int): MaterialToolbar? {
        // Removes all views, sets the divider background, then inflates the given layout into the
        // toolbar. Returns null when the activity has no toolbar.
        toolbar?.let { toolbar ->
            toolbar.removeAllViews()
            toolbar.setBackgroundResource(
                if (hasDivider) R.drawable.action_bar_bg else R.drawable.action_bar_no_divider_bg
            )
            layoutInflater.inflate(toolbarView, this.toolbar, true)
            toolbar.invalidate()
            return toolbar
        }
        return null
    }

    // endregion

    // region Dialogs & permissions

    fun showErrorDialog(msg: String, onlyShowOnce: Boolean) {
        // Shows nothing while a progress dialog is already showing or the activity is finishing.
        if (App.instance.progressDialog?.isShowing != true) {
            val activity = hostActivity
            if (activity != null && !activity.isFinishing) {
                Dialogs.showProgressDialog(activity, msg, onlyShowOnce)
            }
        }
    }

    fun hideProgressDialog() {
        if (App.instance.progressDialog?.isShowing == true) {
            val activity = hostActivity
            if (activity != null && !activity.isFinishing) {
                // Both checks run before the launch. The dismissal then runs in the fragment's
                // lifecycleScope, and the reference is cleared afterwards.
                lifecycleScope.launch {
                    App.instance.progressDialog?.dismissIfShowing()
                    App.instance.progressDialog = null
                }
            }
        }
    }

    fun reportError(
        description: String?,
        throwable: Throwable?,
    ) {
        // An UnknownHostException or no network gives the offline toast. Anything else, including
        // a null throwable with the network up, gives the generic error. In both cases the
        // progress dialog is hidden and the error is logged.
        if (throwable is UnknownHostException || !ApiClient.isNetworkAvailable()) {
            Toasts.showOfflineError(hostActivity)
        } else {
            Toasts.showError(
                hostActivity,
                appContext.getString(R.string.l_notification_smthGoingWrong),
                appContext.getString(R.string.l_common_tryAgainNote)
            )
        }
        hideProgressDialog()
        App.logException(throwable, description, report = true)
    }

    fun requestPermissions(permissions: Array<String>, todo: () -> Unit) {
        if (permissions.all {
                ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
            }) {
            todo()
        } else {
            pendingPermissionAction = todo
            try {
                permissionLauncher.launch(permissions)
            } catch (e: Throwable) {
                App.logException(e, "request $permissions", report = true)
            }
        }
    }

    fun requestMediaPermissions(todo: () -> Unit) {
        if (hasStoragePermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                todo()
                return
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                todo()
                return
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION
                ), todo
            )
        } else {
            requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), todo
            )
        }
    }

    /**
     * The positive button opens this app's system details screen, found through its package URI.
     * requireContext throws if the fragment is detached.
     */
    class PermissionDialogListener(private val fragment: BaseFragment) :
        Dialogs.DialogCallback {
        override fun onPositiveClick() {
            fragment.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + fragment.requireContext().packageName)
                )
            )
        }

        /**
         * Clears all pending permission state so onResume will not run the action later, then
         * calls onResumeAction.
         */
        override fun onDismissed() {
            fragment.run {
                pendingFullscreenCallback = false
                pendingPlainCallback = false
                pendingPermissionAction = null
                onResumeAction?.invoke()
            }
        }
    }

    // endregion
}
