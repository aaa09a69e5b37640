package com.evsatro.evsatro.ui.photos.timeline

import com.evsatro.evsatro.ui.photos.utils.PhotosHelper

/**
 * Stateless callback that calls PhotosHelper.reloadLocal2() on every invocation.
 */
internal object ReloadLocalAction : () -> Unit {
    override fun invoke() {
        PhotosHelper.reloadLocal2()
    }
}
