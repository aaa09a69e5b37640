/*
 * Shows a blocking update screen. Its message is formatted with the version stored under
 * "actual_version" in Prefs, and its button is wired to ClickHandler2. Views are fetched through a
 * small id cache, the context carries the app locale, and each resume is reported to AppRuntime.
 */
package com.evsatro.evsatro.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import app.callbacks.ClickHandler2
import com.evsatro.evsatro.ui.utils.wrapWithLocale
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import runtime.AppRuntime

class UpdateHardBlockActivity : AppCompatActivity() {
    companion object {
        const val INITIAL_VALUE = 0
    }

    /**
     * Only views that were found are stored, so an id with no view is searched again on every
     * call.
     */
    val viewCache = LinkedHashMap<Int, View>()

    // Looks a view up once and keeps it for later calls
    fun findViewCached(id: Int) = viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    /**
     * The base context is wrapped with the app locale, so strings loaded here
     * follow that locale.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(newBase.wrapWithLocale())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the cached lookups; without the layout they return null and the casts
        // below throw.
        setContentView(R.layout.activity_update_hard_block)

        (findViewCached(R.id.update_msg) as AppCompatTextView).text =
            getString(R.string.l_update_updateHardMessage, Prefs.preferences.getString("actual_version", null))

        (findViewCached(R.id.update_btn) as AppCompatButton).setOnClickListener(
            ClickHandler2(this, 2)
        )
    }

    override fun onResume() {
        super.onResume()
        // Called after super.onResume, so the activity is already resumed when AppRuntime is told.
        AppRuntime.onActivityResumed(this)
    }
}
