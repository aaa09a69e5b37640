/*
 * Base activity that installs a custom title-and-back toolbar, asks for the PIN when the app comes
 * back to the foreground, and passes intents that carry an action to handleIntent. onStart asks
 * needsPinLock, launches the PIN screen through launcher and sets pinShowing; the launcher's
 * result calls resetPinState to clear it again. The decision rests on
 * App.instance.startedActivityCount, shared by every activity of this class: onStart reads it
 * before incrementing and onStop decrements it, so that order must stay. onResume and onStop also
 * keep App.instance.currentActivity pointing at the resumed activity.
 */
package com.evsatro.evsatro.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.UpdateManager
import com.evsatro.evsatro.ui.more.security.PinMode
import com.evsatro.evsatro.ui.utils.checkForUpdate
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.wrapWithLocale
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import runtime.AppRuntime
import app.ui.shared.PinActivityContract

open class ActivityBase : AppCompatActivity() {
    open val isPinCheckEnabled = true
    fun needsPinLock(): Boolean {
        // A count of zero means no other activity of this class is started, as when the app
        // returns from the background; moving from one activity to another starts the new one
        // before the old one stops, so the count is then 1 and no PIN is asked. A set
        // is_theme_switched flag skips the PIN once, because onStart then takes its else branch
        // and clears it.
        return isPinCheckEnabled &&
                !pinShowing && App.instance.startedActivityCount == 0 &&
                !Prefs.getPinCode().isNullOrBlank() && !UpdateManager.hardLockInvoked &&
                !Prefs.preferences.getBoolean("is_theme_switched", false)
    }

    @get:StringRes
    open val titleRes: Int = 0
    protected var toolbarTitle: AppCompatTextView? = null

    open fun resetPinState() {
        pinShowing = false
        hideLockView()
    }

    /** The view that covers the screen while the PIN screen is up; hidden once it returns. */
    open fun hideLockView() {}

    /** True while the PIN screen launched by onStart is open over this activity. */
    val isLockRequired: Boolean
        get() = pinShowing

    /** Called after onStop: true when the next start will ask for the PIN. */
    fun shouldLockOnStop(): Boolean = needsPinLock()

    open fun handleIntent(intent: Intent) {}

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Custom toolbar with a title and a back button
        val actionBar = supportActionBar
        if (actionBar != null) {
            @SuppressLint("InflateParams")
            val toolbarLayout = layoutInflater.inflate(R.layout.toolbar_title_back, null)
            toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title)
            // The cast needs the title view to sit directly in a LinearLayoutCompat in
            // toolbar_title_back, otherwise it throws.
            val layoutParams = toolbarTitle?.layoutParams as LinearLayoutCompat.LayoutParams
            layoutParams.marginStart = dpToPx(10)
            toolbarTitle?.layoutParams = layoutParams
            // Zero means the subclass gave no title resource, so no text is set here.
            if (titleRes != 0) toolbarTitle?.setText(titleRes)
            toolbarLayout.findViewById<View>(R.id.toolbar_back)?.setOnClickListener { onBackPressed() }

            actionBar.apply {
                setCustomView(
                    toolbarLayout,
                    ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
                setDisplayShowCustomEnabled(true)
                setDisplayShowHomeEnabled(false)
                setDisplayShowTitleEnabled(false)
            }

            // Removing the default content insets of the toolbar
            val parent = toolbarLayout.parent
            (parent as? Toolbar)?.setContentInsetsAbsolute(0, 0)
        }

        checkForUpdate()
        // Observed with this activity as lifecycle owner; a true value opens
        // InsecureConnectionActivity and finishes every activity of the task, but not while the
        // update hard lock is active.
        App.instance.sslErrorLiveData.observe(this, {
            if (it && !UpdateManager.hardLockInvoked) {
                startActivity(Intent(this, InsecureConnectionActivity::class.java))
                finishAffinity()
                overridePendingTransition(DEFAULT_FLAG, DEFAULT_FLAG)
            }
        })

        intent.run {
            if (action != null) handleIntent(this)
        }
    }

    /**
     * @param intent New scheduled intent
     */
    @CallSuper
    final override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
        super.onNewIntent(intent)
    }

    public override fun onResume() {
        super.onResume()
        AppRuntime.onActivityResumed(this)
        App.instance.currentActivity = this
    }

    var pinShowing = false

    protected val launcher: ActivityResultLauncher<PinMode> =
        registerForActivityResult(PinActivityContract()) { resetPinState() }

    @CallSuper
    override fun onStart() {
        if (needsPinLock() && !pinShowing) {
            pinShowing = true
            launcher.launch(PinMode.ENTER)
            overridePendingTransition(DEFAULT_FLAG, DEFAULT_FLAG)
        } else {
            // Resetting Theme's Boolean state
            Prefs.preferences.edit { putBoolean("is_theme_switched", false) }

        }
        // Counted only after the check, so needsPinLock sees just the other started activities.
        App.instance.startedActivityCount++
        super.onStart()
    }

    override fun onStop() {
        App.instance.startedActivityCount--
        super.onStop()
        pinShowing = false
        // Cleared only if no other activity has already resumed and replaced it.
        if (this == App.instance.currentActivity) App.instance.currentActivity = null
    }

    override fun attachBaseContext(base: Context?) {
        if (base != null) {
            super.attachBaseContext(base.wrapWithLocale())
        }
    }

    companion object {
        /**
         * For [overridePendingTransition] usage, no animation by default
         */
        const val DEFAULT_FLAG = 0
    }
}
