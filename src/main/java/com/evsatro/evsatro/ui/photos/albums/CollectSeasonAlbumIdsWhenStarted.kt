/*
 * While the owner is started, takes one-shot season album ids, shows an opening notice, then tries
 * to open that album and clears the content so the event is not handled again.
 */
package com.evsatro.evsatro.ui.photos.albums

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import app.ui.shared.ConsumableEvent
import com.evsatro.evsatro.tool.logVerbose
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

@Suppress("UnusedReceiverParameter")
internal suspend inline fun AlbumsFragment.collectSeasonAlbumIdsWhenStarted(
    owner: LifecycleOwner,
    flow: Flow<ConsumableEvent<String>>,
    fragment: AlbumsFragment
) = owner.whenStarted {
    flow.collectLatest { event ->
        event.content?.let { id ->
            logVerbose(fragment.TAG, "trying to open season album by id: $id")
            fragment.isRefreshing = false
            fragment.showErrorDialog(fragment.getString(R.string.l_notification_opening), true)
            // The short pause lets the notice show first, and since collectLatest cancels on a
            // newer event, a second id arriving within it drops this attempt.
            delay(50)
            fragment.tryToOpenSeasonAlbumById(id)
        }
        // Mark the event as consumed
        event.content = null
    }
}
