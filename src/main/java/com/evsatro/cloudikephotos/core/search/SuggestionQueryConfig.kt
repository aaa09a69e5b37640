/*
 * Bundles a language with a minimum query length (default 2) and a debounce time (default 300).
 */
package com.evsatro.cloudikephotos.core.search

data class SuggestionQueryConfig(
    val lang: String,
    val minQueryLength: Int = 2,
    val debounceTime: Long = 300L,
)
