/*
 * Lists four states: empty, loading, has content, or failed.
 */
package com.evsatro.evsatro.ui.photos.utils

enum class State {
    EMPTY, LOADING, NOT_EMPTY, ERROR
}
