/*
 * Five singleton UI states that carry no data, one instance each.
 */
package app.callbacks

abstract class UiState {
    object HiddenState : UiState()

    object ClosedState : UiState()

    object LoadingState : UiState()

    object ErrorState : UiState()

    object EmptyState : UiState()
}
