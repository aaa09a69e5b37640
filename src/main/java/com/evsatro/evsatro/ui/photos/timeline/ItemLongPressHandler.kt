/*
 * Forwards a long press to the controller using the photo's id, returning false when the adapter
 * has no item at that position.
 */
package com.evsatro.evsatro.ui.photos.timeline

internal class ItemLongPressHandler(
    private val adapter: TimelineAdapter,
) : (Int) -> Boolean {

    override fun invoke(position: Int): Boolean {
        return adapter.getItemAt(position)?.let { item ->
            adapter.interactionController!!.onItemLongClick(
                position = position,
                item = item,
                id = item.id
            )
        } ?: false
    }
}
