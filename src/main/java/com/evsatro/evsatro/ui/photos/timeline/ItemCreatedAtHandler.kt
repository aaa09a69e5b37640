/*
 * Handles a tap on a section header: the controller gets the click with the header's createdAt as
 * its id, then onPhotoClick receives the item at the same position; the !! throws when no
 * controller is set.
 */
package com.evsatro.evsatro.ui.photos.timeline

internal class ItemCreatedAtHandler(
    private val adapter: TimelineAdapter,
) : (Int) -> Unit {

    override fun invoke(position: Int) {
        adapter.getItemAt(position)?.let { item ->
            // Section headers are identified by their creation date
            adapter.interactionController!!.onItemClick(
                view = null,
                position = position,
                item = item,
                id = item.createdAt
            )
            adapter.getItemAt(position)?.let { adapter.onPhotoClick?.invoke(it) }
        }
    }

}
