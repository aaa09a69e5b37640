/*
 * For each unhandled event, sets the view model's current tab index and then opens photos.
 */
package com.evsatro.evsatro.ui

import app.ui.shared.ConsumableEvent

internal fun NavActivity.showPhotosTab(event: ConsumableEvent<String>, tab: Int) {
    event.getContentIfNotHandled()?.let {
        // The tab index is set before openPhotos runs.
        viewModel.currentTab.value = tab
        openPhotos()
    }
}
