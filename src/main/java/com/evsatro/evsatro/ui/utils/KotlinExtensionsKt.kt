/*
 * Top-level Android UI helpers: density conversion, null-safe visibility and dialog handling,
 * session and update gating, locale and theme lookup, keyboard focus, MIME lookup, store opening
 * and animated ViewPager2 paging. The helpers keep no state of their own. Several read `Prefs`
 * (token, language, "actual_version") or `appContext`, so those must be ready before any call. The
 * coroutine helpers launch in `lifecycleScope`, so their work is cancelled when the owner is
 * destroyed.
 */
package com.evsatro.evsatro.ui.utils

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.widget.ViewPager2
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.ApiClient
import com.evsatro.evsatro.tool.UpdateManager
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.ui.ActivityBase
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.MainActivity
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.UpdateHardBlockActivity
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.work.Prefs
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.telkomsigma.mobilecloudbisnis.R
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.ui.shared.CheckForUpdateClickListener
import listeners.DismissClickListener
import app.ui.shared.FadeVisibilityListener
import app.ui.shared.FakeDragAnimatorListener
import app.ui.shared.SmoothScrollUpdateListener
import app.ui.shared.TextChangedListener
import androidx.core.view.ViewCompat
import androidx.appcompat.app.AppCompatDelegate

fun get16dpInPx(): Float {
    val metrics = appContext.resources.displayMetrics
    // Scales a fixed 16dp by the screen density, so a density of 2.0 gives 32f.
    return 16f * (metrics.density)
}

fun dpToPx(dp: Int): Int {
    val metrics = appContext.resources.displayMetrics
    // `toInt` truncates toward zero, so 3dp at density 1.5 is 4.5 and returns 4.
    return (dp * (metrics.density)).toInt()
}

fun AlertDialog?.dismissIfShowing() {
    // A null receiver or a dialog that is not showing is left alone, so repeated calls are
    // harmless.
    if (this != null && this.isShowing) {
        this.dismiss()
    }
}

fun AppCompatEditText.addTextChangeListener(listener: (String) -> Unit) {
    this.addTextChangedListener(TextChangedListener(listener))
}

fun View?.setVisibleOrGone(value: Boolean) {
    // A null receiver does nothing, and false uses GONE, which also removes the view from layout.
    this?.visibility = if (value) {
        View.VISIBLE
    } else {
        View.GONE
    }
}

fun View?.isVisible(): Boolean {
    // False for a null receiver and for both INVISIBLE and GONE.
    return (this?.visibility == View.VISIBLE)
}

fun Activity.ensureSessionOrRedirect(): Boolean {
    val token = Prefs.getToken()
    // A null or blank token opens MainActivity and finishes this activity, so callers should stop
    // their own setup when this returns false.
    return if (token.isNullOrBlank()) {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        false
    } else {
        true
    }
}

fun ActivityBase.checkForUpdate() {
    // The check runs in `lifecycleScope`, so it is cancelled if the activity is destroyed first.
    lifecycleScope.launch {
        // On a hard lock, `finishAffinity` clears this task and leaves only
        // UpdateHardBlockActivity, with no transition. On a soft lock, a dialog is shown with an
        // update button and a close image that dismisses it.
        UpdateManager.checkForUpdate(
            onHardLock = {
                startActivity(Intent(this@checkForUpdate, UpdateHardBlockActivity::class.java))
                finishAffinity()
                overridePendingTransition(0, 0)
            },
            onSoftLock = {
                val view = layoutInflater.inflate(R.layout.dialog_update_layout, null)
                val dialog = Dialogs.showViewDialog(
                    context = this@checkForUpdate,
                    contentView = view,
                    title = null,
                )

                view.findViewById<AppCompatTextView?>(R.id.update_soft_msg)?.let {
                    // Null if the key was never stored, and that null is then formatted into the
                    // message.
                    val version = Prefs.preferences.getString("actual_version", null)
                    it.text = getString(R.string.l_update_updateSoftMessage, version)
                }

                view.findViewById<AppCompatButton?>(R.id.update_soft_btn)?.setOnClickListener(
                    CheckForUpdateClickListener(this@checkForUpdate),
                )

                view.findViewById<AppCompatImageView?>(R.id.update_close_img)?.setOnClickListener(
                    DismissClickListener(dialog),
                )
            }
        )
    }
}

fun Activity.restartToNavActivity(afterLogin: Boolean = false) {
    if (afterLogin) {
        // A new sign-in: the session is set up (connection, settings, libraries) as it starts.
        App.instance.authInit(true)
    }
    val restartIntent = Intent(this, NavActivity::class.java).apply {
        // With CLEAR_TOP, activities above an existing NavActivity in the stack are removed, and
        // `finish` removes this one too.
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    startActivity(restartIntent)
    finish()
    // Called after `finish` so that neither the close nor the start animates.
    overridePendingTransition(0, 0)
}

fun Context.isDarkTheme(): Boolean {
    val mode = AppCompatDelegate.getDefaultNightMode()
    // -1 follows the system setting
    return if (mode == -1) {
        // Masks the night bits of `uiMode` and compares them with UI_MODE_NIGHT_YES.
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    } else {
        // 2 is AppCompatDelegate.MODE_NIGHT_YES, and every other explicit mode counts as light.
        mode == 2
    }
}

fun animateAlpha(view: View, alpha: Float, animDuration: Long) {
    ViewCompat.animate(view).apply {
        alpha(alpha)
        setDuration(animDuration)
        setListener(FadeVisibilityListener(view, alpha))
        start()
    }
}

fun Context.wrapWithLocale(): Context {
    // A null language returns the receiver itself. Otherwise a new configuration context is always
    // returned, even when the locale is unchanged.
    val lang = Prefs.getLanguage() ?: return this
    val config = resources.configuration
    val currentLocale = config.locales.get(0)
    if (lang != "" && currentLocale.language != lang) {
        val locale = Locale(lang)
        // `Locale.setDefault` changes the process-wide default, not just this context.
        Locale.setDefault(locale)
        config.setLocale(locale)
    }
    return createConfigurationContext(config)
}

fun getViewVerticalSpace(view: View?): Int {
    if (view == null) return 0
    if (view.visibility != View.VISIBLE) return 0
    // `measuredHeight` is 0 until a measure pass has run. A 100px view with 8px top and bottom
    // margins gives 116.
    var height = view.measuredHeight
    (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        height += it.topMargin
    }
    (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        height += it.bottomMargin
    }
    return height
}

fun BaseFragment.isOnlineOrShowToast(): Boolean {
    // When offline, the toast is shown and false tells the caller not to start the request.
    if (ApiClient.isNetworkAvailable().not()) {
        Toasts.showOfflineError(activity)
        return false
    }
    return true
}

fun CombinedLoadStates.isAllSuccess(): Boolean {
    // True only when all three are NotLoading. Any Loading or Error state gives false.
    return (refresh is LoadState.NotLoading && prepend is LoadState.NotLoading && append is LoadState.NotLoading)
}

fun Fragment.requestFocusForEditText(editText: AppCompatEditText) {
    // Waits until the fragment is resumed. The tap focuses the field and moves the cursor to the
    // end before the keyboard is requested.
    lifecycleScope.launchWhenResumed {
        editText.simulateTap()
        showKeyboard(editText)
    }

}

fun Fragment.showKeyboard(editText: AppCompatEditText) {
    lifecycleScope.launch {
        // The request is made 50 ms later. A detached fragment has a null context and skips it.
        delay(50)
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
}

fun getCurrentPrimaryFragment(fragmentManager: FragmentManager): Fragment? {
    val fragment = fragmentManager.primaryNavigationFragment
    if (fragment != null && fragment.isAdded) {
        // Returns the fragment most recently added inside the primary navigation fragment. The
        // result is null if there is no primary fragment, if it is not added, or if it has no
        // children.
        return fragment.childFragmentManager.fragments.lastOrNull()
    }
    return null
}

fun String.removeWhitespace(): String {
    val s = StringBuilder()
    for (i in this.indices) {
        // Drops every character for which `isWhitespace` is true, including tabs and newlines, so
        // "a b\tc" becomes "abc".
        if (!this[i].isWhitespace()) {
            s.append(this[i])
        }
    }
    return s.toString()
}

fun Uri.getMimeType(): String {
    var mimeType: String? = null
    mimeType = appContext.contentResolver.getType(this)
    return mimeType ?: "*/*"
}

fun getMimeTypeOfFile(targetFile: File): String? {
    // Looks up only the text after the last dot, and returns null if there is no extension or it
    // is unknown.
    return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(targetFile.extension)
}

fun openAppStore(context: Context) {
    val appId: String = context.getString(R.string.appGallery_appId)
    val GMSAvailable = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    Log.i("ServiceUtil", "isGmsAvailable: $GMSAvailable")

    // A deep link to AppGallery is used only without Play Services and with a non-blank app id.
    // Every other case uses a market link.
    val url = if (!(GMSAvailable) && appId.isNotBlank()) {
        // No GMS - open AppGallery
        "hiapplink://com.huawei.appmarket?appId=$appId"
    } else {
        // Otherwise open the market
        "market://details?id=" + context.packageName
    }


    try {
        // NEW_TASK is needed when `context` is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
        )
    } catch (anf: android.content.ActivityNotFoundException) {

        // Reached when no app handles the deep-link scheme, in which case the store's web page is
        // opened instead.
        val GMSAvailable = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

        Log.i("ServiceUtil", "isGmsAvailable: $GMSAvailable")

        val url = if (GMSAvailable) {
            // GMS available open GooglePlay
            "https://play.google.com/store/apps/details?id=" + context.packageName
        } else {

            // GMS does not exists open AppGallery
            "https://appgallery.huawei.com/app/$appId"
        }
        // This second launch has no catch, so an ActivityNotFoundException here reaches the
        // caller.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

fun getFileUri(targetFile: File?): Uri {
    // When the helper gives no Uri, the raw absolute path is parsed, which yields a Uri without a
    // scheme.
    return FilesHelper.getFileUri(targetFile) ?: Uri.parse(targetFile?.absolutePath)
}

fun ViewPager2.animateScrollToPage(
    page: Int,
    interpolator: TimeInterpolator = AccelerateDecelerateInterpolator(),
    onPageChanged: ((Float) -> Unit)? = null,
) {
    val pager = this
    // The distance is the page difference times the pager width. Going from page 1 to page 3 at
    // 1080px is 2160px, going back is negative, and an unmeasured pager gives 0.
    val scrollPx = (page - pager.currentItem) * pager.width
    // A mutable int handed to the update listener, so it persists between animation frames.
    val previousValue = Ref.IntRef()
    ValueAnimator.ofInt(0, scrollPx).apply {
        addUpdateListener(SmoothScrollUpdateListener(previousValue, pager, onPageChanged))
        addListener(FakeDragAnimatorListener(pager))
        this.interpolator = interpolator
        // The duration is fixed at one second, whatever the distance.
        duration = 1000L
    }.start()
}

fun View?.simulateTap() {
    if (this == null) return
    // Sends a DOWN then an UP event at (1,1) in the view's own coordinates, with no meta state.
    this@simulateTap.dispatchTouchEvent(
        MotionEvent.obtain(
            SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(),
            MotionEvent.ACTION_DOWN,
            1f,
            1f,
            0
        )
    )
    this@simulateTap.dispatchTouchEvent(
        MotionEvent.obtain(
            SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(),
            MotionEvent.ACTION_UP,
            1f,
            1f,
            0
        )
    )
    if (this is EditText) {
        // After the tap, the cursor is moved to the end of the text.
        this.setSelection(length(), length())
    }
}

/**
 * Collects the flow while this owner is at least started, again on each start; a newer value
 * cancels the action still running for the previous one.
 */
fun <T> LifecycleOwner.collectLatestWhenStarted(flow: Flow<T>, action: suspend (T) -> Unit): Job =
    lifecycleScope.launch {
        // Cancelling the returned Job also ends the restarts on each start.
        repeatOnLifecycle(Lifecycle.State.STARTED) {
            flow.collectLatest(action)
        }
    }
