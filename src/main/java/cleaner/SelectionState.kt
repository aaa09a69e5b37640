/*
 * Closed set of selection states; two of them carry a byte count.
 */
package cleaner

sealed class SelectionState {
    object Idle : SelectionState()
    object All : SelectionState()
    class Partial(val bytes: Long) : SelectionState()
    object None : SelectionState()
    class Custom(val bytes: Long) : SelectionState()
}
