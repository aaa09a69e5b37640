package com.evsatro.cloudikefiles.core.filebrowser.search

/**
 * Configuration object for search query parameters.
 */
data class SearchQueryConfig(
    val minQueryLength: Int = 2,
    val debounceTime: Long = 300L
)
