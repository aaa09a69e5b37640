/*
 * Forwards a tap on a photo cell to the controller with the photo's id; positions without an item
 * are ignored.
 */
package com.evsatro.evsatro.ui.photos.timeline

internal class ItemTapHandler(
    private val adapter: TimelineAdapter,
) : (Int) -> Unit {

    override fun invoke(position: Int) {
        adapter.getItemAt(position)?.let { item ->
            adapter.interactionController!!.onItemClick(
                view = null,
                position = position,
                item = item,
                id = item.id
            )
        }
    }
}
