/*
 * Logs and reports a failure to load a section's photos, putting the section item's string form in
 * the message.
 */
package com.evsatro.evsatro.ui.photos.timeline

import com.evsatro.evsatro.App
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem

internal class SectionLoadErrorHandler(private val item: PhotoItem) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        App.logException(it, "getSectionPhotosObservable " + item, report = true)
    }

}
