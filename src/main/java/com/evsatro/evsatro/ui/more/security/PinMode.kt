/*
 * Lists the three ways a PIN screen is used: create, change or enter.
 */
package com.evsatro.evsatro.ui.more.security

enum class PinMode {
    CREATE,
    CHANGE,
    ENTER
}
