/*
 * Holds PIN screen data in a ViewModel: screen state and passcode as read-only flows, plus plain
 * fields for pin and mode.
 */
package com.evsatro.evsatro.ui.more.security

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class PinVM: ViewModel() {

    /**
     * Written by PinActivity and exposed read-only as screenState.
     */
    val mutableScreenState = MutableStateFlow(PinScreenState.CREATE_PASSCODE)
    val screenState = mutableScreenState.asStateFlow()
    /**
     * Starts at a different value from the flow above and is not linked to it.
     */
    var currentScreenState = PinScreenState.CREATE_PASSCODE_REPEAT

    val mutablePasscode = MutableStateFlow("")
    val passcode = mutablePasscode.asStateFlow()

    var pin = ""

    var pinMode = PinMode.CREATE
}
