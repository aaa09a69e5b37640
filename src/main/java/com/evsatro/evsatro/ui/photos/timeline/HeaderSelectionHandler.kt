/*
 * Keeps a timeline section header's selection in step with its photos after their selection
 * changes. It finds the section from the first photo's position in the adapter snapshot and uses
 * the header item's createdAt as the section id. It then posts a select or deselect task to the
 * RecyclerView, so the change runs on a later UI pass, and nothing runs when the view is null.
 */
package com.evsatro.evsatro.ui.photos.timeline

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import app.timeline.DeselectItemTask
import app.timeline.SelectItemTask

internal class HeaderSelectionHandler(
    private val adapter: TimelineAdapter,
    private val select: Boolean,
    private val recyclerView: StickyRecyclerView?,
) : (List<PhotoItem>) -> Unit {

    override fun invoke(photos: List<PhotoItem>) {
        // first() throws on an empty list, so callers must pass at least one photo.
        val photo = photos.first()
        val itemPosition = adapter.snapshot().indexOf(photo)
        val headerPosition = adapter.getHeaderPositionForItem(itemPosition)
        val item = adapter.getItemAt(headerPosition)
        val sectionDate = item?.createdAt
        adapter.interactionController?.let {
            if (select && !it.isSelected(sectionDate)) {
                if (photos.all { photo ->
                        it.isSelected(photo.id)
                    }
                ) {
                    recyclerView?.post(
                        SelectItemTask(
                            controller = it,
                            itemId = sectionDate,
                            adapter = adapter
                        )
                    )
                }
            } else if (!select) {
                if (it.isSelected(sectionDate)) {
                    recyclerView?.post(
                        DeselectItemTask(
                            controller = it,
                            itemId = sectionDate,
                            adapter = adapter
                        )
                    )
                }
            }
        }
    }
}
