package com.evsatro.evsatro.ui.files

import androidx.lifecycle.ViewModel
import com.evsatro.evsatro.ui.files.wizard.FilesWizardScreen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class FilesRootVM : ViewModel() {

    /**
     * Starts at MAIN. Outside code sees only the read-only flow.
     */
    private val screenState = MutableStateFlow(FilesWizardScreen.MAIN)
    val screenStateFlow = screenState.asStateFlow()

}
