package com.evsatro.evsatro.ui.photos.timeline

import com.evsatro.evsatro.App

/**
 * Error callback. error must be a non-null Throwable, or the cast throws.
 */
internal object ObtainFamilyItemErrorHandler : (Any?) -> Unit {
    override fun invoke(error: Any?) {
        App.logException(error as Throwable, "Obtain FamilyItem")
    }

}
