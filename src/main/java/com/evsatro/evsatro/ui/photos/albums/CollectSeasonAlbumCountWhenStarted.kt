/*
 * While the owner is started, passes each season album count to a SeasonAlbumCountCollector for
 * the fragment, and a newer count cancels any handler still running.
 */
package com.evsatro.evsatro.ui.photos.albums

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.whenStarted
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

@Suppress("UnusedReceiverParameter")
internal suspend inline fun AlbumsFragment.collectSeasonAlbumCountWhenStarted(
    owner: LifecycleOwner,
    flow: Flow<Int>,
    fragment: AlbumsFragment
) = owner.whenStarted { flow.collectLatest(SeasonAlbumCountCollector(fragment)) }
