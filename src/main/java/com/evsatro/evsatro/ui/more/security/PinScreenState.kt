/*
 * Names the six states a PIN screen can show.
 */
package com.evsatro.evsatro.ui.more.security

enum class PinScreenState {
    CREATE_PASSCODE,
    CREATE_PASSCODE_REPEAT,
    INVALID_CODE,
    ENTER_PASSCODE,
    CHANGE_PASSCODE,
    CODE_CONFIRMED
}
