/*
 * Pairs a scroll position with an offset; both default to zero.
 */
package app.ui.shared

data class ScrollInfo(
    val position: Int = 0,
    val offset: Int = 0
)
