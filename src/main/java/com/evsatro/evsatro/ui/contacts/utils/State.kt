/*
 * Four outcome states for an operation: cancelled, processing, failed or succeeded.
 */
package com.evsatro.evsatro.ui.contacts.utils

enum class State {
    CANCELLED,
    PROCESSING,
    FAILED,
    SUCCEED
}
