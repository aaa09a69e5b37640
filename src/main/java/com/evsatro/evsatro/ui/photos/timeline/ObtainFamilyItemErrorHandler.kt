package com.evsatro.evsatro.ui.photos.timeline

import com.evsatro.evsatro.App

/**
 * Error callback. p1 must be a non-null Throwable, or the cast throws.
 */
internal object ObtainFamilyItemErrorHandler : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        App.logException(p1 as Throwable, "Obtain FamilyItem")
    }

}
