/*
 * Lists the three kinds of search suggestion: places, albums and dates.
 */
package com.evsatro.evsatro.ui.photos.search

enum class SuggestionType { PLACES, ALBUMS, DATES }
