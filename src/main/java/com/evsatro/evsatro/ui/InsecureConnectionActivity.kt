/*
 * Shows the insecure-connection layout in an activity whose base context is wrapped with the app
 * locale, and reports each resume to AppRuntime.
 */
package com.evsatro.evsatro.ui

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evsatro.evsatro.ui.utils.wrapWithLocale
import com.telkomsigma.mobilecloudbisnis.R
import runtime.AppRuntime

class InsecureConnectionActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context?) {
        // Wrapped with the locale, so resources use the app's language.
        newBase?.let { ctx ->
            super.attachBaseContext(ctx.wrapWithLocale())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insecure_connection)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume and hands this activity to AppRuntime.onActivityResumed.
        AppRuntime.onActivityResumed(this)
    }
}
