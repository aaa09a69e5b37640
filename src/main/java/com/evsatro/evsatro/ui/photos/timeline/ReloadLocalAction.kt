package com.evsatro.evsatro.ui.photos.timeline

import com.evsatro.evsatro.ui.photos.utils.PhotosHelper

/**
 * Stateless callback that calls PhotosHelper.reloadLocalTimeline() on every invocation.
 */
internal object ReloadLocalAction : () -> Unit {
    override fun invoke() {
        PhotosHelper.reloadLocalTimeline()
    }
}
