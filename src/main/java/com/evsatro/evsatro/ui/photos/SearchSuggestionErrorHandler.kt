/*
 * Failure path of a suggestion search: logs the error with the suggestion name, turns off the
 * media filter, resets the query and makes suggestions editable again.
 */
package com.evsatro.evsatro.ui.photos

import com.evsatro.evsatro.App
import com.evsatro.cloudikephotos.core.data.dto.SuggestionItem

class SearchSuggestionErrorHandler(
    private val item: SuggestionItem,
    private val vm: PhotosRootVM
) :
    Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        App.logException(it, "Error while searching suggestion: ${item.name}")
        vm.mediaFilterActiveFlow.value = false
        vm.resetSearchQuery()
        vm.setSearchTabState(SearchTabState.SUGGESTIONS_EDITABLE)
    }
}
