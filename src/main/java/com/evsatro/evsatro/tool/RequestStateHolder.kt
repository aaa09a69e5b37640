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
            // Asks for the subscription offer, forced past an earlier one; the sender is not
            // consulted.
            App.instance.showSubscriptionDialog(true)
        }
    }
}
