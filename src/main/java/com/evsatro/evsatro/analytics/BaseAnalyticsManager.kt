package com.evsatro.evsatro.analytics

import android.os.Bundle
import android.util.Log
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logVerbose
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.android.gms.common.GoogleApiAvailability

open class BaseAnalyticsManager {
    /**
     * Resolved once, on first access. The value is null when Play services are not available (isGooglePlayServicesAvailable is not 0),
     * and then every later call falls through to logError.
     */
    val analytics: Lazy<FirebaseAnalytics?> = lazy {
        val context = appContext

        val available: Boolean = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0
        Log.i("ServiceUtil", "isGmsAvailable: $available")
        logVerbose("BaseAnalyticsManager", "isGmsAvailable = $available")

        if (available) FirebaseAnalytics.getInstance(appContext)
        else null
    }

    /**
     * When analytics is null the event is dropped and only logged as an error.
     */
    fun logEvent(params: Bundle?, eventName: String) =
            if (analytics.value is FirebaseAnalytics)
                (analytics.value as FirebaseAnalytics).logEvent(eventName, params)
            else logError("BaseAnalyticsManager", "analytics is not initialised", null)

    /**
     * Resets each tracked user property to its default. When analytics is null this does nothing
     * beyond logging errors.
     */
    fun logDefaultProperties() {
        val boolDefaultValue = CommonUtils.boolToString(false)

        setUserProperty("login_status", boolDefaultValue)

        setUserProperty("s_aupl_status", boolDefaultValue)

        setUserProperty("s_aupl_3g", boolDefaultValue)

        setUserProperty("s_aupl_video", boolDefaultValue)

        setUserProperty("s_pinpass", boolDefaultValue)

        setUserProperty("s_biometric", boolDefaultValue)

        setUserProperty("s_cntcs_frequency", "none")
    }

    fun setUserProperty(propertyName: String, value: String?) =
            if (analytics.value is FirebaseAnalytics)
                (analytics.value as FirebaseAnalytics).setUserProperty(propertyName, value)
            else logError("BaseAnalyticsManager", "analytics is not initialised", null)
}
