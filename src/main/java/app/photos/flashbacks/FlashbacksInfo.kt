/*
 * Pairs a flashback title with the ids of its items.
 */
package app.photos.flashbacks

data class FlashbacksInfo(val title: String, val listIds: List<String>)
