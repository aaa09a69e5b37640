/*
 * States of the search screen; only Loading carries a value, its enabled flag.
 */
package search

sealed class SearchUiState {
    object Idle : SearchUiState()
    class Loading(val enabled: Boolean = false) : SearchUiState()
    object Results : SearchUiState()
    object Error : SearchUiState()
    /** Photos and albums found together. */
    object All : SearchUiState()
}
