/*
 * Selection listener for a breadcrumb list: clicking a crumb moves the fragment to that crumb's
 * path, while mode changes and selection changes are ignored.
 */
package ui.files.listeners

import android.view.View
import com.evsatro.evsatro.ui.files.FilesBaseFragment
import breadcrumbs.Breadcrumb
import com.evsatro.evsatro.ui.utils.ItemInteractionController

class FolderItemInteractionListener(
    val fragment: FilesBaseFragment
) : ItemInteractionController.SelectionListener {
    override fun onMultipleChoiceModeChanged(isActive: Boolean) {
    }

    override fun onItemClick(
        view: View?,
        position: Int,
        item: Any?,
        payload: Any?
    ) {
        // Clicks do nothing while an action mode is active. The item must be a Breadcrumb or the
        // cast throws. Clicking the crumb for the current path maps to null, so setCurrentPath is
        // not called again.
        if (!fragment.hasActionMode) {
            (item as Breadcrumb).path.let { if (it == fragment.currentPath) null else it }
                ?.let { fragment.setCurrentPath(it) }
        }
    }

    override fun onSelectionChanged(
        isSelected: Boolean,
        position: Int,
        item: Any?,
        payload: Any?
    ) {
    }
}
