/*
 * Shows a bottom sheet listing the languages from a string-array resource, with the saved language
 * checked. Tapping a row applies that language in a background coroutine and closes the sheet.
 */
package com.evsatro.evsatro.ui.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LangSelectorSheet : BaseBottomSheetDialogFragment() {
    /**
     * Read from application resources when the sheet object is constructed, so the list exists
     * before onCreateView runs.
     */
    val languages = App.instance.resources.getStringArray(R.array.languages).toList()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.sheet_lang_selector, container, false)
        val recyclerView: RecyclerView = view.findViewById(R.id.lang_rv)

        recyclerView.layoutManager = LinearLayoutManager(context)

        val adapter = LangSelectorAdapter(
            languages,
            languages.indexOf(Prefs.getLanguage())
        ) {
            GlobalScope.launch {
                // `it` is the tapped row index, which maps back to the language string.
                App.applyLanguage(languages[it], true, false)
            }
            dismiss()
        }
        view.findViewById<RecyclerView>(R.id.lang_rv).adapter = adapter

        return view
    }
}
