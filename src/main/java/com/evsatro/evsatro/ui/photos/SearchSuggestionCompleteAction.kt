/*
 * Completion callback for a suggestion search: logs the suggestion name, then starts album or
 * photo search collection on the view model depending on isAlbum.
 */
package com.evsatro.evsatro.ui.photos

import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.cloudikephotos.core.data.dto.SuggestionItem

class SearchSuggestionCompleteAction(
    private val item: SuggestionItem,
    private val isAlbum: Boolean,
    private val vm: PhotosRootVM
) :
    Function0<Unit> {
    override fun invoke() {
        logVerbose("PhotosRootVM", "Complete search for suggestion: " + item.name)
        if (isAlbum) {
            vm.collectAlbumsSearchData()
        } else {
            vm.collectPhotosSearchData()
        }
    }
}
