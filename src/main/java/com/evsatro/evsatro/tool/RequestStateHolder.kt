package com.evsatro.evsatro.tool

import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.utils.RequestState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import app.tools.ToolInstance

abstract class RequestStateHolder {
    val state: StateFlow<RequestState> = MutableStateFlow<RequestState>(RequestState.INACTIVE).asStateFlow()

    companion object {
        @JvmStatic
        fun resetUi(sender: ToolInstance) {
            // Only sets the main controller's reset flag; the sender is not consulted, and nothing
            // is reset here.
            App.getMainController().setNeedsReset(true)
        }
    }
}
