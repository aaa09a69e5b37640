/*
 * Shows a single-choice dialog of the languages array, labelled through getLanguageName, with the
 * current locale's language preselected.
 */
package com.evsatro.evsatro.ui.view

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.currentLocale
import com.evsatro.evsatro.tool.getLanguageName
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SelectLocaleDialog : DialogFragment() {
    /**
     * Read when the fragment is constructed, so App.instance must already exist by then.
     */
    private val languages: Array<String> = App.instance.resources.getStringArray(R.array.languages)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MaterialAlertDialogBuilder(requireContext(), R.style.DialogSelectLocale)
            .setTitle(requireContext().getString(R.string.l_settings_language))
            .setSingleChoiceItems(
                languages.map { getLanguageName(it) }.toTypedArray(),
                languages.indexOf(currentLocale.language),
                { dialog, which ->
                    GlobalScope.launch {
                        // Runs on a GlobalScope coroutine with the tapped entry. Nothing here
                        // dismisses the dialog.
                        App.applyLanguage(languages[which], false, true)
                    }
                })
            .create()
    }
}
