/*
 * When created, the view checks the night bit of the application configuration against AppCompat's
 * default night mode. If they disagree, it rewrites the night bits of this view's context
 * resources to match AppCompat's choice.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.content.res.Configuration
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_NO
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.util.AttributeSet
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import com.evsatro.evsatro.tool.appContext

open class UiModeCareWebView : WebView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0, 0)

    init {
        val currentConfig = appContext.getResources().configuration
        val currentUiModeNightMode = currentConfig.uiMode and UI_MODE_NIGHT_MASK
        val defaultNightMode = AppCompatDelegate.getDefaultNightMode()
        val uiMode = when {
            currentUiModeNightMode == UI_MODE_NIGHT_YES && defaultNightMode == AppCompatDelegate.MODE_NIGHT_NO -> {
                // Clearing the mask keeps the other uiMode bits. Example: normal type with
                // night-yes and MODE_NIGHT_NO becomes normal type with night-no.
                currentConfig.uiMode and UI_MODE_NIGHT_MASK.inv() or UI_MODE_NIGHT_NO
            }
            currentUiModeNightMode == UI_MODE_NIGHT_NO && defaultNightMode == AppCompatDelegate.MODE_NIGHT_YES -> {
                currentConfig.uiMode and UI_MODE_NIGHT_MASK.inv() or UI_MODE_NIGHT_YES
            }
            else -> null
        }
        uiMode?.let {
            val config = Configuration()
            config.uiMode = it
            // This changes the context's shared Resources, not just this view, and happens after
            // the WebView constructor has run.
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }
    }
}
