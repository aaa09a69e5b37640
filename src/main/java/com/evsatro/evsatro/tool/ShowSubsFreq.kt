/*
 * Enum of four frequencies: never, daily, at login, or always.
 */
package com.evsatro.evsatro.tool

enum class ShowSubsFreq {
    NEVER,
    DAILY,
    LOGIN,
    ALWAYS
}
