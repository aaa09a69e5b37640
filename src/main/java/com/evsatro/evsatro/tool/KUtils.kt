/*
 * App-wide helpers built on the application singleton and Prefs: display and bar sizes, locale,
 * resource lookups, logging, template filling, byte-size formatting, share chooser, directory
 * size, fonts, permission checks and navigation-bar detection. Lookups that take an optional
 * context try it first, then App.instance.currentActivity, then the application context, so text
 * follows the visible activity's configuration when one exists. The lazy values are computed once
 * on first access and keep that result afterwards, including after rotation or a language change.
 * currentLocale and the permission and orientation checks are read fresh on every call.
 */
package com.evsatro.evsatro.tool

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.ConfigurationCompat
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.ActivityBase
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikelog.Logger
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.lang.LocaleUtils
import java.io.File
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale
import java.util.Stack
import kotlin.math.pow

/** Auth headers for image requests, built on first use and dropped on logout. */
var cache: com.bumptech.glide.load.model.LazyHeaders? = null

val appContext: Context by lazy { App.instance.applicationContext }

/**
 * Taken from the system Resources, so this is the physical display width, not the app window.
 */
val screenWidth: Int by lazy { Resources.getSystem().displayMetrics.widthPixels }

/**
 * From API 30 this is the height of the app's current window bounds. Older versions use the
 * default display's metrics. Either way it is fixed at first access.
 */
val screenHeight: Int by lazy {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics =
            appContext.getSystemService(WindowManager::class.java).currentWindowMetrics
        windowMetrics.bounds.height()
    } else {
        val displayMetrics = DisplayMetrics()
        appContext.getSystemService(WindowManager::class.java).defaultDisplay.getMetrics(
            displayMetrics
        )
        displayMetrics.heightPixels
    }
}

val statusBarHeight: Int by lazy {
    // A missing platform dimen gives id 0, so the size falls back to 0.
    val resourceId: Int = appContext.resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
        App.instance.resources.getDimensionPixelSize(resourceId)
    } else {
        0
    }
}

val sysNavBarHeight: Int by lazy {
    val resourceId: Int =
        appContext.resources.getIdentifier("navigation_bar_height", "dimen", "android")
    // Reported as 0 on devices with a permanent menu key, even when the platform defines the
    // dimen.
    if (!ViewConfiguration.get(appContext).hasPermanentMenuKey() && resourceId > 0) {
        App.instance.resources.getDimensionPixelSize(resourceId)
    } else {
        0
    }
}

val actionBarHeight: Int by lazy {
    val typedValue = TypedValue()
    // Resolved against the application theme, so an activity theme with a different actionBarSize
    // is not reflected here.
    if (App.instance.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
        TypedValue.complexToDimensionPixelSize(
            typedValue.data,
            App.instance.resources.displayMetrics
        )
    } else {
        0
    }
}

/**
 * Holds one character per unit step. formatFileSize uses index 0 for base^1, index 1 for base^2,
 * and so on, and indexes single characters from it.
 */
val unitChars: String by lazy {
    getString(R.string.l_common_byteCountFormatUnits)
}

/**
 * A saved Prefs language such as "en_US" is parsed by LocaleUtils. If it is blank, the first
 * system configuration locale is used, and the !! throws if that list is empty.
 */
val currentLocale: Locale
    get() {
        val prefsLocale = Prefs.getLanguage()
        return if (prefsLocale.isNullOrBlank()) {
            ConfigurationCompat.getLocales(appContext.resources.configuration).get(0)!!
        } else {
            LocaleUtils.toLocale(Prefs.getLanguage())
        }
    }

/**
 * Evaluated once at class init; compares the running SDK, not the target SDK.
 */
val isApi30OrHigher: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

/**
 * Resolution order is the explicit activity, then the current activity, then the application
 * context.
 */
fun getString(resId: Int, base: Activity? = null) =
    base?.getString(resId) ?: App.instance.currentActivity?.getString(resId) ?: appContext.getString(
        resId
    )

fun getFormattedString(resId: Int, vararg args: Any) =
    App.instance.currentActivity?.getString(resId, *args) ?: appContext.getString(resId, *args)

fun logDebug(tag: String, message: String) {
    Logger.main().d(tag, message, null)
}

fun logInfo(tag: String, message: String, throwable: Throwable? = null): Int {
    return Logger.main().i(tag, message, throwable)
}

fun logWarning(tag: String?, message: String, throwable: Throwable? = null): Int {
    return Logger.main().w(tag, message, throwable)
}

fun logError(tag: String, message: String, throwable: Throwable? = null): Int {
    return Logger.main().e(tag, message, throwable)
}

fun logVerbose(tag: String, message: String): Int {
    return Logger.main().v(tag, message)
}

fun getColor(resId: Int, base: Context? = null) =
    ContextCompat.getColor(base ?: appContext, resId)

fun getDrawable(resId: Int, base: ActivityBase? = null) =
    ContextCompat.getDrawable(base ?: appContext, resId)

/**
 * count is also passed as the format argument, so a %d in the plural string shows the same number.
 */
fun getQuantityText(resId: Int, count: Int): String {
    val base = App.instance.currentActivity
    val res = base?.resources ?: appContext.resources
    return res.getQuantityString(resId, count, count)
}

/**
 * Each placeholder is replaced only if the original text contains it. {token} throws through !!
 * when no token is stored.
 */
fun resolveTemplate(text: String): String {
    var res = text
    if (text.contains("{token}")) res = res.replace("{token}", Prefs.getToken()!!)
    if (text.contains("{timestamp}")) res = res.replace(
        "{timestamp}",
        System.currentTimeMillis().toString()
    )
    if (text.contains("{lang}")) {
        var lang = currentLocale.language
        // Java can report Indonesian with the legacy code "in", so it is sent as "id".
        if (lang == "in") lang = "id"
        res = res.replace("{lang}", lang)
    }
    if (text.contains("{os}")) {
        res = res.replace("{os}", "Android")
    }
    return res
}

const val DEFAULT_UNIT = 1024L // Kilobyte
/**
 * Produces "number unit" text such as "1.5" plus the first unit character for 1536 bytes:
 * log(1536)/log(1024) ≈ 1.06 gives exp 1, and 1536/1024 = 1.5. Sizes below base are shown as a
 * fraction of the first unit, e.g. 512 gives 0.5. The format must produce the number, one space,
 * then the unit, because the result is split on ' '.
 */
fun formatFileSize(
    size: Long,
    format: String = getString(R.string.l_common_byteCountFormatFloat),
    base: Long = DEFAULT_UNIT,
    trimZeros: Boolean = false,
): String {
    val spaceIndex = 1
    val digitsIndex = 0
    var cutIndex = 1

    val t = if (size < base) {
        String.format(format, size.toFloat() / base, unitChars[0])
    } else {
        var exp = (Math.log(size.toDouble()) / Math.log(base.toDouble())).toInt()
        var unit: String
        if (unitChars.length < exp) {
            // Larger than the biggest known unit: clamp to the last one
            exp = unitChars.length
            unit = "" + unitChars[unitChars.length - 1]
        } else
            unit = "" + unitChars[exp - 1]

        String.format(
            format,
            size.toDouble() / base.toDouble().pow(exp.toDouble()),
            unit,
        )
    }
    val ts = t.split(' ')
    var unit = ts[spaceIndex]
    val separator = DecimalFormatSymbols.getInstance().decimalSeparator

    // Number of fraction digits taken from the format, e.g. "%.2f" -> 2
    val decimalPlaces = NumberFormat.getInstance(Locale.getDefault()).parse(
        format.substringAfter('.').first().toString()
    )!!.toInt()

    // With trimZeros, a value of 3+ integer digits moves up one unit by shifting digits. With
    // decimalPlaces 2, "512.34" becomes "0.51" (first char '0', then substring(0,2)), and
    // "1000.00" becomes "1.00" (first char, then substring(1,3)). The unit only changes when it is
    // the first or second unit character.
    val digits = if (trimZeros && ts[digitsIndex].substringBefore(separator).length >= 3) {
        // Show three-digit values in the next bigger unit
        if (unit[0] == unitChars[0]) {
            unit = unit.replace(unitChars[0], unitChars[1])
        } else if (unit[0] == unitChars[1]) {
            unit = unit.replace(unitChars[1], unitChars[2])
        }

        buildString {
            append(
                if (ts[digitsIndex].substringBefore(separator).length == 3)
                    '0' else ts[digitsIndex].first()
            )
            append(separator)
            append(
                if (ts[digitsIndex].substringBefore(separator).length == 3)
                    ts[digitsIndex].substring(cutIndex - 1, decimalPlaces)
                else ts[digitsIndex].substring(cutIndex, decimalPlaces + 1)
            )
        }
    } else {
        ts[digitsIndex]
    }

    // Parsed with the default locale so its decimal separator is accepted. A whole value drops its
    // fraction, so "1.00" prints as "1".
    NumberFormat.getInstance(Locale.getDefault()).parse(digits)!!.let {
        val value = it.toFloat()
        val whole = value.toInt()
        return "${
            if (value - whole == 0f) "$whole"
            else digits
        } $unit"
    }
}

/**
 * Returns null when no activity can handle the intent. Otherwise it wraps the intent in a chooser
 * that hides every matching activity from the hard-coded package.
 */
fun createShareIntent(context: Context, shareIntent: Intent): Intent? {
    val resInfo = context.packageManager.queryIntentActivities(shareIntent, 0)
    if (resInfo.isEmpty()) {
        return null
    }
    val chooserIntent = Intent.createChooser(shareIntent, null)
    val excluded = ArrayList<ComponentName>()
    for (info in resInfo) {
        if (info.activityInfo.packageName == "com.telkomsigma.mobilecloudbisnis") {
            excluded.add(ComponentName("com.telkomsigma.mobilecloudbisnis", info.activityInfo.name))
        }
    }
    chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excluded.toTypedArray())

    return chooserIntent
}

/**
 * Runs on the IO dispatcher and sums only regular-file lengths. Unreadable directories yield
 * nothing through orEmpty.
 */
suspend fun getDirSize(dir: File): Long = withContext(Dispatchers.IO) {
    var size: Long = 0
    Stack<File>().apply {
        clear()
        push(dir)
    }.let { stack ->
        while (!stack.isEmpty()) {
            // A popped entry that is not a readable directory, including the starting dir, adds
            // nothing. An explicit stack is used instead of recursion, so deep trees do not grow the
            // call stack.
            stack.pop().listFiles().orEmpty()
                .forEach {
                    if (it.isDirectory) {
                        stack.push(it)
                    } else {
                        size += it.length()
                    }
                }
        }
    }

    size
}

/**
 * Matches name against localized font-name strings, so callers must pass text from the same
 * resources. A null or unknown name gets the regular font.
 */
fun getFontTypeface(context: Context, name: String?): Typeface? {
    return when (name) {
        context.getString(R.string.font_normal) -> ResourcesCompat.getFont(
            context,
            R.font.font_regular
        )
        context.getString(R.string.font_light) -> ResourcesCompat.getFont(
            context,
            R.font.font_light
        )
        context.getString(R.string.font_medium) -> ResourcesCompat.getFont(
            context,
            R.font.font_medium
        )
        context.getString(R.string.font_semibold) -> ResourcesCompat.getFont(
            context,
            R.font.font_semibold
        )
        context.getString(R.string.font_bold) -> ResourcesCompat.getFont(context, R.font.font_bold)
        else -> ResourcesCompat.getFont(context, R.font.font_regular)
    }
}

/**
 * Only READ_CONTACTS is needed here. hasAllContactsPermissions also requires WRITE_CONTACTS.
 */
fun hasContactsPermission(): Boolean {
    val permissions = arrayOf(android.Manifest.permission.READ_CONTACTS)
    permissions.forEach {
        if (ContextCompat.checkSelfPermission(
                appContext,
                it
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
    }
    return true
}

fun hasStoragePermission(): Boolean {
    if (ContextCompat.checkSelfPermission(
            appContext,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        return (
            false
        )
    }
    return true
}

/**
 * Returns false at the first denied permission, so both must be granted for true.
 */
fun hasAllContactsPermissions(): Boolean {
    val permissions = arrayOf(
        android.Manifest.permission.READ_CONTACTS,
        android.Manifest.permission.WRITE_CONTACTS
    )
    permissions.forEach {
        if (ContextCompat.checkSelfPermission(
                appContext,
                it
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
    }
    return true
}

/**
 * True only when the flag is set and a non-blank URL is stored; a missing key counts as false.
 */
val isSubscriptionsPending
    get() = Prefs.preferences.getBoolean("subscriptions_enabled", false)
            && !Prefs.preferences.getString("subscriptions_url", null).isNullOrBlank()

/**
 * Both "in" and "id" map to Indonesian. A null or unlisted code returns the default error message
 * instead of a name.
 */
fun getLanguageName(langCode: String?): String {
    return when (langCode) {
        "en" -> getString(R.string.l_common_langName_en)
        "ru" -> getString(R.string.l_common_langName_ru)
        "in", "id" -> getString(R.string.l_common_langName_id)
        "tr" -> getString(R.string.l_common_langName_tr)
        "kk" -> getString(R.string.l_common_langName_kk)
        "es" -> getString(R.string.l_common_langName_es)
        else -> getString(R.string.default_error_msg)
    }
}

fun hideKeyboard(view: androidx.appcompat.widget.AppCompatEditText?) {
    // A null view is a no-op. A view not attached to a window has a null token.
    view ?: return
    val imm: InputMethodManager? =
        ContextCompat.getSystemService(view.context, InputMethodManager::class.java)
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
}

fun isLandscape(): Boolean {
    return appContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

/**
 * Without a permanent menu key, portrait always counts as having a bar. In other orientations the
 * platform config_navBarInteractionMode decides: only the value 2 gives true, and a missing
 * resource reads as 0, which gives false.
 */
fun hasNavigationBar(
    configuration: Configuration? = null
): Boolean {
    var hasNavigationBar: Boolean = ViewConfiguration.get(appContext).hasPermanentMenuKey().not()
    if (hasNavigationBar) {
        hasNavigationBar =
            (configuration ?: appContext.resources.configuration).orientation == Configuration.ORIENTATION_PORTRAIT
        if (!hasNavigationBar) {
            val resources = appContext.resources
            val mode: Int = resources.getIdentifier(
                "config_navBarInteractionMode",
                "integer",
                "android"
            ).let {
                if (it > 0) {
                    resources.getInteger(it)
                } else 0
            }
            hasNavigationBar = mode == 2
        }
    }
    return hasNavigationBar
}
