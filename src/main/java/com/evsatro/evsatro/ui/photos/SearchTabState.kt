/*
 * Enumerates three states: two suggestion states that differ by editability, and one for search
 * results.
 */
package com.evsatro.evsatro.ui.photos

enum class SearchTabState {
    SUGGESTIONS_NOT_EDITABLE,
    SUGGESTIONS_EDITABLE,
    SEARCH_RESULTS,
}
