/*
 * Opens an album from a selection event. A Selected state marks the event consumed and leads to
 * the open-album screen, either inside the photos tab or by switching to it.
 */
package com.evsatro.evsatro.ui

import androidx.core.os.bundleOf
import app.callbacks.AlbumState
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.shared.ConsumableEvent

fun handleAlbumSelection(activity: NavActivity, event: ConsumableEvent<out AlbumState?>) {
    // Peek at the content without consuming it; only a selected album marks the event as handled
    val state = if (event.consumed) {
        null
    } else {
        event.consumed = false
        event.content
    }
    // Null or non-Selected content leaves the event unconsumed, so later readers can still see it.
    if (state is AlbumState.Selected) {
        event.consumed = true
        val args = bundleOf("album_item" to state.albumItem, "sharedLinkMode" to true)
        // When the stored last-opened tab index equals the photos tab's index, navigation stays
        // within that tab's stack.
        if (Prefs.getLastOpenedFragment() == NavActivity.tabIndexForFragment(R.id.fragment_photos)) {
            activity.navigateToNestedDest(R.id.fragment_open_album, bundle = args)
        } else {
            activity.selectTab(
                tabId = R.id.fragment_photos,
                dstId = R.id.fragment_open_album,
                args = args,
            )
        }
    }
}
