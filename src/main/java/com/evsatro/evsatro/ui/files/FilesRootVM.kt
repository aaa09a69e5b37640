package com.evsatro.evsatro.ui.files

import androidx.lifecycle.ViewModel
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.evsatro.ui.files.wizard.FilesWizardScreen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class FilesRootVM : ViewModel() {

    /**
     * Starts at MAIN; the wizard sheet moves it on, and the screens read the read-only flow.
     */
    val screenState = MutableStateFlow(FilesWizardScreen.MAIN)
    val screenStateFlow = screenState.asStateFlow()

    /**
     * The files selected in the list, by path, shared by every files screen under the root.
     */
    val selectedItems = HashMap<Any, FileItem>()

}
