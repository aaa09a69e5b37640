package com.evsatro.evsatro.ui.photos.search

import android.view.View
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.telkomsigma.mobilecloudbisnis.R
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment

/**
 * Keeps the album selection in the root view model in step with the search results list.
 */
class SearchItemListener(
    private val resultsView: SearchResultsView,
    private val fragment: SearchFragment,
) : ItemInteractionController.SelectionListener {

    override fun onSelectionChanged(
        isSelected: Boolean,
        position: Int,
        item: Any?,
        key: Any?
    ) {
        // The !! throws if the results view is not attached to a search fragment.
        val parentFragment = resultsView.hostFragment!!
        // Changes made outside action mode, or with a negative position, are ignored.
        if (parentFragment.hasActionMode && position >= 0) {
            if (isSelected)
                // The cast fails if the key is not a String or the item is not an AlbumItem.
                fragment.rootVM.albumItemsById[key as String] = item as AlbumItem
            else
                fragment.rootVM.albumItemsById.remove(key as String)
            resultsView.setSelectionText(fragment.rootVM.albumItemsById.size)
            resultsView.updateViewVisibility()
        }
    }

    override fun onItemClick(view: View?, position: Int, item: Any?, key: Any?) {
        NavHostFragment.findNavController(resultsView.hostFragment!!).navigate(
            R.id.fragment_open_album,
            bundleOf(
                "album_item" to item as AlbumItem
            )
        )
    }

    override fun onMultipleChoiceModeChanged(isMultipleChoice: Boolean) {
        // Without the photos' controller the selection is always reset
        resultsView.itemController?.let {
            // If the photos' controller is not in multiple choice, the album selection is cleared
            // and action mode follows the new state. If it is and the mode was turned on, it is
            // switched off and the photo selection is cleared.
            if (!it.isMultipleChoice()) {
                fragment.rootVM.albumItemsById.clear()
                fragment.setActionMode(isMultipleChoice)
            } else if (isMultipleChoice) {
                it.setMultipleChoiceMode(false)
                fragment.selectedPhotoItems.clear()
            }
        } ?: run {
            fragment.rootVM.albumItemsById.clear()
            fragment.setActionMode(isMultipleChoice)
        }
    }
}
