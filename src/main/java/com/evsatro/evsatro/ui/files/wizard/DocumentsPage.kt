package com.evsatro.evsatro.ui.files.wizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.telkomsigma.mobilecloudbisnis.R

/**
 * Second page of the files wizard: a scrollable documents view that the wizard scrolls to its end.
 */
class DocumentsPage : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_files_wizard_documents, container, false)
}
