/*
 * Keeps the terms, privacy and FAQ URLs in preferences and exposes each as a read-only StateFlow
 * that starts from its stored value. refreshUrlsIfNeeded decides whether a fetch is due, and
 * tryToFetchUrls runs at most one fetch at a time on an IO scope. Each URL that comes back is
 * written to both preferences and its flow, so collectors see the update at once. Failures are
 * reported silently, and stored values are left as they were.
 */
package com.evsatro.evsatro.tool

import com.evsatro.evsatro.App
import com.evsatro.evsatro.BuildConfig
import com.evsatro.evsatro.rest.getRestApi
import com.evsatro.evsatro.work.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object UrlManager {

    /**
     * Holds the running fetch so that a call made while it is still active returns early.
     */
    var fetchJob: Job? = null

    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, so later fetches can
     * still launch.
     */
    private val scope by lazy {
        CoroutineScope(Dispatchers.IO + SupervisorJob())
    }

    /**
     * Each flow is seeded from its stored string, which is null until a fetch has saved one.
     */
    private val _termsUrlStateFlow by lazy {
        MutableStateFlow(Prefs.preferences.getString("terms_and_conditions_url", null))
    }

    val termsUrlStateFlow by lazy {
        _termsUrlStateFlow.asStateFlow()
    }

    private val _privacyUrlStateFlow by lazy {
        MutableStateFlow(Prefs.preferences.getString("privacy_policy_url", null))
    }

    val privacyUrlStateFlow by lazy {
        _privacyUrlStateFlow.asStateFlow()
    }

    private val _faqUrlStateFlow by lazy {
        MutableStateFlow(Prefs.preferences.getString("faq_url", null))
    }

    val faqUrlStateFlow by lazy {
        _faqUrlStateFlow.asStateFlow()
    }

    fun refreshUrlsIfNeeded() {
        // Fetches when the version name begins with 6.4.1, or when none of the three URLs is
        // stored yet. Otherwise a single stored URL is enough to skip the fetch.
        if (BuildConfig.VERSION_NAME.startsWith("6.4.1") ||
            (Prefs.preferences.getString("terms_and_conditions_url", null) == null &&
            Prefs.preferences.getString("privacy_policy_url", null) == null &&
            Prefs.preferences.getString("faq_url", null) == null)) {
            tryToFetchUrls()
        }
    }

    fun tryToFetchUrls() {
        // Without a language the request can't be made, so nothing is fetched.
        if (fetchJob?.isActive == true || Prefs.getLanguage() == null) return
        fetchJob = scope.launch {
            try {
                // The language is read again here, and the !! relies on it still being non-null
                // after the check above.
                val offers = getRestApi().getOffer("default", Prefs.getLanguage()!!)
                // Empty strings mean "not found". If several offers share a type, the last one
                // wins, because each match overwrites the one before.
                var untypedUrl = ""
                var termsUrl = ""
                offers._embedded.offers.forEach {
                    val url = it._links.offer_view.href
                    when (it.type) {
                        "terms_and_conditions" -> {
                            termsUrl = url
                            Prefs.preferences.edit().putString("terms_and_conditions_url", url).apply()
                            _termsUrlStateFlow.value = url
                        }
                        "privacy_policy" -> {
                            Prefs.preferences.edit().putString("privacy_policy_url", url).apply()
                            _privacyUrlStateFlow.value = url
                        }
                        "faq" -> {
                            Prefs.preferences.edit().putString("faq_url", url).apply()
                            _faqUrlStateFlow.value = url
                        }
                        "" -> untypedUrl = url
                    }
                }
                // An offer without a type serves as the terms link when no terms offer came back
                if (termsUrl.isBlank() && !untypedUrl.isBlank()) {
                    Prefs.preferences.edit().putString("terms_and_conditions_url", untypedUrl).apply()
                    _termsUrlStateFlow.value = untypedUrl
                }
            } catch (e: Throwable) {
                // Any throwable is caught and reported silently. URLs written before the failure
                // stay in place.
                App.onOperationFailed(e, "getOffers", silent = true)
            }
        }
    }
}
