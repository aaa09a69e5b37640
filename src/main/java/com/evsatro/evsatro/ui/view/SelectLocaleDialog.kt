package com.evsatro.evsatro.ui.view

import android.app.Dialog
import androidx.fragment.app.DialogFragment
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.getCurrentLocale
import com.evsatro.evsatro.tool.getLanguageName
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.launch

class SelectLocaleDialog : DialogFragment() {
    private val languages: Array<String> = App.instance.resources.getStringArray(R.array.languages)

    /**
     * The checked index is -1 when the current language is not in the array, which leaves no item
     * checked.
     */
    override fun q0(): Dialog {
        return MaterialAlertDialogBuilder(f0(), R.style.DialogSelectLocale)
            .setTitle(f0().getString(R.string.l_settings_language))
            .setSingleChoiceItems(
                languages.map { getLanguageName(it) }.toTypedArray(),
                languages.indexOf(getCurrentLocale().language),
                { dialog, which ->
                    App.instance.appScope.launch {
                        App.setLocale(languages[which], false, true)
                    }
                })
            .create()
    }
}
