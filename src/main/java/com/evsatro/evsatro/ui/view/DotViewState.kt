package com.evsatro.evsatro.ui.view

/**
 * Dot appearance used by DotView; FULL and ERROR also trigger its pulse.
 */
enum class DotViewState {
    EMPTY, FULL, ERROR
}
