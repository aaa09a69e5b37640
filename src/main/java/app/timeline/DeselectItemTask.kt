/*
 * Removes a non-null item id from the controller's selection, then marks each header position as
 * changed so those rows rebind with the new selection.
 */
package app.timeline

import com.evsatro.evsatro.ui.photos.timeline.TimelineAdapter
import com.evsatro.evsatro.ui.utils.ItemInteractionController

class DeselectItemTask(
    private val controller: ItemInteractionController,
    private val itemId: Long?,
    private val adapter: TimelineAdapter
) : Runnable {
    override fun run() {
        itemId?.let { controller.selectedIds.remove(it) }
        for (i in adapter.headerPositions) adapter.notifyItemRangeChanged(i, 1, null)
    }
}
