/*
 * Pairs placeholder text with the resource id of its icon.
 */
package search

data class SearchPlaceholderInfo(val placeholderStr: String, val placeholderIconResId: Int)
